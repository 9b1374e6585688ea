/*
 * Shows the app's sections as a list that can be expanded and collapsed, and opens a section when
 * its row is tapped. When the view is ready, the fragment reads the stored sections right away and
 * starts a fetch of the app configuration; when that fetch succeeds, it reads the store again.
 * Each read puts parents before their children, can add a synthetic top row, and builds an adapter
 * from the rows whose parent is expanded. The adapter and the fragment share dataStoreSections and
 * expandedSectionTitles, and every expand or collapse rebuilds the visible rows from them.
 * StatusView shows a loading or error state until an adapter exists.
 */
package com.solvalor.barcelona.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.dynamic.SectionPresentationSource;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfigAndSections;
import com.solvalor.barcelona.persistence.model.F2App;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.DoubleRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.LetterSpacingTextView;
import com.solvalor.barcelona.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionsFragment extends BarcelonaFragment implements StatusView.ReloadListener {

    public static final String TAG = "SectionsFragment";
    /**
     * These values are both the RecyclerView view types and SectionListModel.type, so the
     * adapter's inflate and bind branches and the ad-path switch all depend on them staying
     * distinct.
     */
    private static final int TOP_SECTION = 0;
    private static final int SECTION = 1;
    private static final int SUBSECTION = 2;
    private static final int SUB_SUBSECTION = 3;
    /**
     * Database id given to the synthetic top row; getSectionType tells that row apart from a
     * normal top-level section only by this id.
     */
    private static final String FP_TOP_SECTION_DATABASE_ID = "linky-top-section";


    /**
     * Set only after a successful, non-empty store read and never cleared, so once a list has
     * loaded, updateNoContentView keeps the status view hidden even if a later reload fails.
     */
    private RecyclerView.Adapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private StatusView statusView;
    /**
     * True between requestReload and the next fetch or store result; it makes updateNoContentView
     * show LOADING instead of ERROR while no adapter exists.
     */
    private boolean contentReloading;

    private SharedPreferences sharedPreferences;
    /**
     * Holds the raw store list during grouping, then the grouped list that may include the top
     * row; configureSections, getSectionType, setSectionHasChild and getAdPathParams all read this
     * final ordered list.
     */
    private List<Section> dataStoreSections;

    /**
     * Titles of the rows the user has expanded; it outlives each adapter because a reload builds a
     * new adapter from the same set.
     */
    final Set<String> expandedSectionTitles = new HashSet<>();


    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.of(getResources().getString(R.string.section_list_title));
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.of(FontRef.SECTION_NAVBAR_TITLE.get());
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.SECTION_NAVBAR_TITLE.get());
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return BoolRef.SECTION_NAVBAR_TITLE_ALL_UPPERCASE.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate start "+getClass().getName());
        FirebaseCrashlytics.getInstance().log("Crashlytics.log onCreate finished "+getClass().getName());

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
    }

    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //Inflate the view as normal
        return inflater.inflate(R.layout.fragment_sections, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().setBackgroundColor(Util.swapColoursForMode(ColorRef.APP_BACKGROUND.get(), Color.BLACK));

        statusView = getView().findViewById(R.id.fragment_sections_no_content_view);
        statusView.setReloadListener(this);

        recyclerView = getView().findViewById(R.id.fragment_sections_recycler_view);
        layoutManager = new LinearLayoutManager(BarcelonaApplication.getApplication().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The store read below shows what is already stored without waiting for the fetch; the
        // fetch's success callback reads the store a second time.
        fetchSectionsThenUpdate();
        getSectionsFromStore();
    }

    /**
     * Asks APIManager for the app configuration; its callbacks run on the main thread executor, so
     * they can touch the views directly.
     */
    private void fetchSectionsThenUpdate() {

        final ListenableFuture<AppConfigAndSections> appConfigurationFuture = APIManager.INSTANCE.fetchAppConfiguration();

        Futures.addCallback(
                appConfigurationFuture,
                new FutureCallback<AppConfigAndSections>() {
                    @Override
                    public void onSuccess(final AppConfigAndSections result) {
                        // On success nothing is taken from the result itself; the section list is
                        // always rebuilt from the database.
                        getSectionsFromStore();
                    }

                    @Override
                    public void onFailure(final Throwable thrown) {
                        Log.d("Failed to fetch app config and sections", Throwables.getStackTraceAsString(thrown));
                        // A failed fetch ends any pending reload, so the status view moves from
                        // LOADING to ERROR unless an adapter already shows rows.
                        contentReloading = false;
                        updateNoContentView();
                    }
                },
                BarcelonaApplication.getApplication().getMainThreadExecutor()
        );
    }

    /**
     * Reads the "sections" table through the read connection, then on the main thread groups the
     * rows, may add the top row, and installs a new adapter.
     */
    private void getSectionsFromStore() {
        final ListenableFuture<DatabaseListFetchResult<Section>> listFetchResultFuture =
                DatabaseManager.fetchCheckedList(
                        DatabaseManager.sharedInstance().getReadConnection(),
                        "sections",
                        Section.class,
                        true
                );

        Futures.addCallback(
                listFetchResultFuture,
                new FutureCallback<DatabaseListFetchResult<Section>>() {
                    @Override
                    public void onSuccess(final DatabaseListFetchResult<Section> result) {
                        final List<Section> contents = result.getContents();

                        Log.d("Successfully retrieved section list");

                        // The callback can arrive after the fragment has been detached; getString
                        // and the views below need an attached fragment, so the result is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // An empty table leaves any existing adapter in place; with no adapter the
                        // status view shows ERROR.
                        if (contents.size() == 0) {
                            contentReloading = false;
                            updateNoContentView();

                            return;
                        }

                        contentReloading = false;
                        // dataStoreSections must point at the same list as contents here, because
                        // groupSections searches dataStoreSections for children while it removes
                        // them from its unGroupedSections argument.
                        dataStoreSections = contents;

                        ArrayList<Section> groupedSections = new ArrayList<>();
                        // Example: for stored rows [Sport(child of News), News, Weather], the
                        // grouped list becomes [News, Sport, Weather], because each parent is
                        // followed at once by its descendants.
                        groupSections(null, dataStoreSections, groupedSections);
                        // The top row is added only when both the target app name and the target
                        // app id resources are non-empty.
                        if (!Strings.isNullOrEmpty(getString(R.string.top_section_paper_target_name)) &&
                                !Strings.isNullOrEmpty(getString(R.string.top_section_paper_target_app_id))
                        ) {
                            addTopSectionTo(groupedSections);} //Add top section to start of list
                        dataStoreSections = groupedSections;
                        // configureSections needs dataStoreSections to be the grouped list
                        // already, since the visible order and the types are read from it.
                        adapter = new SectionListViewAdapter(configureSections());


                        recyclerView.setAdapter(adapter);
                        updateNoContentView();
                    }

                    @Override
                    public void onFailure(final Throwable thrown) {
                        Log.e("Failed to load the section list from sections collection: %s", Throwables.getStackTraceAsString(thrown));
                        contentReloading = false;
                        updateNoContentView();
                    }
                },
                BarcelonaApplication.getApplication().getMainThreadExecutor()
        );

    }

    /**
     * Status priority: any adapter hides the status view, then a pending reload shows LOADING, and
     * otherwise ERROR is shown.
     */
    private void updateNoContentView() {
        if (adapter != null) {
            statusView.setStatus(StatusView.Status.HIDDEN);
        } else if (contentReloading) {
            statusView.setStatus(StatusView.Status.LOADING);
        } else {
            statusView.setStatus(StatusView.Status.ERROR);
        }
    }

    /**
     * Builds a depth-first order: each root, then its children in stored order, each child
     * followed by its own subtree. Parent titles match case-insensitively, and a section whose
     * parent title matches no grouped section is never added to groupedSections.
     */
    private void groupSections(Section parentSection, List<Section> unGroupedSections, List<Section> groupedSections) {

        Optional<Section> section;
        if (parentSection == null) {
            // The root pass takes the first remaining section with no parent title, removes it and
            // recurses into its children, repeating until no roots are left.
            while ((section = FluentIterable.from(unGroupedSections).filter(new Predicate<Section>() {
                @Override
                public boolean apply(final Section input) {
                    return !input.getParentSectionTitle().isPresent();
                }
            }).first()).isPresent()) {
                // Removing the root before recursing stops it from being picked again by the outer
                // loop.
                unGroupedSections.remove(section.get());
                groupedSections.add(section.get());
                groupSections(section.get(), unGroupedSections, groupedSections);
            }
        } else {
            // This branch searches dataStoreSections, not unGroupedSections; the loop ends only
            // because at the call site both are the same list, so each removal below shrinks the
            // list being searched.
            while ((section = FluentIterable.from(dataStoreSections).filter(new Predicate<Section>() {
                @Override
                public boolean apply(final Section input) {
                    return input.getParentSectionTitle().isPresent() &&
                            input.getParentSectionTitle().get().equalsIgnoreCase(parentSection.getTitle());
                }
            }).first()).isPresent()) {
                groupedSections.add(section.get());
                unGroupedSections.remove(section.get());
                groupSections(section.get(), unGroupedSections, groupedSections);
            }
        }
    }

    /**
     * Inserts the synthetic top row at index 0, titled by whether the target app is installed; if
     * the fragment has no activity, the not-installed title is used.
     */
    private void addTopSectionTo(List<Section> sections) {

        String defaultSectionName;

        final Context activity = getActivity();
        if ((activity != null) && Util.isPackageInstalled(
                getString(R.string.top_section_paper_target_app_id),
                activity.getPackageManager()
        )) {defaultSectionName = getString(R.string.top_section_paper_installed);}
        else {defaultSectionName = getString(R.string.top_section_paper_not_installed);}

        // The row has no parent, URL, list id or ad paths and no apps, so it is typed TOP_SECTION
        // and configureSections always shows it.
        sections.add(0, new Section(FP_TOP_SECTION_DATABASE_ID, Optional.<String>absent(), defaultSectionName, Optional.<URI>absent(), Optional.<List<String>>absent(), Optional.<List<String>>absent(), false , Optional.<String>absent(), ImmutableList.<F2App>of()));
    }


    /**
     * Returns the first section in dataStoreSections whose title matches case-insensitively, or
     * null when none does.
     */
    private Section findSectionWithTitle(final String title) {
        Optional<Section> section = FluentIterable.from(dataStoreSections).filter(new Predicate<Section>() {
            @Override
            public boolean apply(final Section input) {
                return input.getTitle().equalsIgnoreCase(title);
            }
        }).first();

        if (section.isPresent()) {
            return section.get();
        }
        return null;
    }

    /**
     * Depth from the parent chain: no parent gives SECTION (or TOP_SECTION for the top row's id),
     * a parent with no parent gives SUBSECTION, and any deeper level gives SUB_SUBSECTION. A
     * section whose parent title matches no section gets a null parentSection from
     * findSectionWithTitle.
     */
    private int getSectionType(Section section){
        int result = -1;
        if (!section.getParentSectionTitle().isPresent()){
            result = SECTION;
            if (section.getDatabaseId().equals(FP_TOP_SECTION_DATABASE_ID)) result = TOP_SECTION;
        } else if (section.getParentSectionTitle().isPresent()){
            Section parentSection = findSectionWithTitle(section.getParentSectionTitle().get());
            if (parentSection.getParentSectionTitle().isPresent()){
                result = SUB_SUBSECTION;
            } else result = SUBSECTION;
        }

        return result;
    }

    /**
     * Unlike Set.contains, this matches titles case-insensitively; configureSections uses it to
     * decide which child rows are shown.
     */
    private boolean sectionIsExpanded(final String key) {

        for (String expandedKey : expandedSectionTitles) {
            if (key.equalsIgnoreCase(expandedKey)) return true;
        }
        return false;
    }


    /**
     * Holds the visible rows and swaps in a new list from configureSections on every expand or
     * collapse, telling the RecyclerView which positions were inserted or removed.
     */
    private final class SectionListViewAdapter extends RecyclerView.Adapter<SectionListViewAdapter.SectionsItemViewHolder> {

        private List<SectionListModel> sections;

        public SectionListViewAdapter(final List<SectionListModel> sections) {
            this.sections = sections;
        }

        @Override
        public SectionsItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            View layout;

            // Any view type other than the first three, including SUB_SUBSECTION, gets the
            // sub-subsection cell layout.
            if (viewType == TOP_SECTION) {
                layout = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.cell_top_section, parent, false );
            } else if (viewType == SECTION) {
                layout = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.cell_section, parent, false );
            } else if (viewType == SUBSECTION) {
                layout = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.cell_subsection, parent, false );
            } else {
                layout = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.cell_sub_subsection, parent, false );
            }

            return new SectionsItemViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(final SectionsItemViewHolder holder, final int position) {

            // The view type comes from the row's type, so each bind branch below matches the
            // layout chosen in onCreateViewHolder.
            final int itemViewType = getItemViewType(position);

            final SectionListModel section = sections.get(position);

            if (itemViewType == TOP_SECTION) {
                holder.configureViewHolder(TOP_SECTION,section);

                // The top row opens the target app instead of a section page.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        FirebaseCrashlytics.getInstance().log("Crashlytics.log Launch FP app if installed "+getClass().getName());

                        String packageName = getString(R.string.top_section_paper_target_app_id);
                        PackageManager packageManager = getActivity().getPackageManager();
                        boolean isInstalled;
                        try {
                            // getApplicationInfo throws NameNotFoundException when the package is
                            // absent; that exception is the not-installed signal here.
                            packageManager.getApplicationInfo(packageName, 0);
                            isInstalled = true;
                        } catch (PackageManager.NameNotFoundException ex) {
                            isInstalled = false;
                        }

                        if (isInstalled) {
                            Intent launchPackageIntent = packageManager.getLaunchIntentForPackage(packageName);
                            startActivity(launchPackageIntent);
                        } else {
                            // When the app is not installed, the user is sent to its store
                            // listing, first through the market scheme, then through the store's
                            // web page if no activity handles that scheme.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder("market://details?id=").append(packageName).toString())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder("https://play.google.com/store/apps/details?id=").append(packageName).toString())));
                            }
                        }
                    }
                });

            }

            if (itemViewType == SECTION) {
                holder.configureViewHolder(SECTION,section);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivityForSection(section);
                        FirebaseCrashlytics.getInstance().log("Crashlytics.log section click "+getClass().getName()+" section "+section.title);

                    }
                });

                // Only SECTION and SUBSECTION rows get an arrow listener; SUB_SUBSECTION rows can
                // be opened but not expanded.
                holder.arrowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The position is read at click time, not taken from the bind position,
                        // because inserts and removals above this row shift it without a rebind.
                        notifyAdapterOfViewModification(section.title, holder.getAdapterPosition());
                        updateArrowButtonIcon((ImageButton)holder.arrowImageView, holder.getAdapterPosition());
                        FirebaseCrashlytics.getInstance().log("Crashlytics.log section arrowImageView click "+getClass().getName()+" section "+section.title);

                    }
                });
            }

            if (itemViewType == SUBSECTION) {
                holder.configureViewHolder(SUBSECTION,section);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivityForSection(section);

                        FirebaseCrashlytics.getInstance().log("Crashlytics.log SUBSECTION click "+getClass().getName()+" section "+section.title);
                    }
                });

                holder.arrowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        notifyAdapterOfViewModification(section.title, holder.getAdapterPosition());
                        updateArrowButtonIcon((ImageButton)holder.arrowImageView, holder.getAdapterPosition());
                        FirebaseCrashlytics.getInstance().log("Crashlytics.log SUBSECTION arrowImageView click "+getClass().getName()+" section "+section.title);
                    }
                });
            }

            if (itemViewType == SUB_SUBSECTION) {
                holder.configureViewHolder(SUB_SUBSECTION,section);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivityForSection(section);

                        FirebaseCrashlytics.getInstance().log("Crashlytics.log SUB_SUBSECTION click "+getClass().getName()+" section "+section.title);
                    }
                });
            }
        }

        /**
         * Maps the row type to the index passed to SectionPresentationSource: SECTION 0,
         * SUBSECTION 1, SUB_SUBSECTION 2, and 0 for anything else. TOP_SECTION rows never call
         * this.
         */
        private void startActivityForSection(final SectionListModel section) {
            int sectionType = 0;
            switch (section.type) {
                case SECTION:
                    sectionType = 0;
                    break;
                case SUBSECTION:
                    sectionType = 1;
                    break;
                case SUB_SUBSECTION:
                    sectionType = 2;
                    break;
            }

            // The ad parameters are built from the row's own type and its parent chain in
            // dataStoreSections.
            final AdPathParams adPathParams = section.getAdPathParams();

            startActivity(DynamicPresentationActivity.newIntent(getActivity(), new SectionPresentationSource(section.id, section.title, section.parentTitle, adPathParams, sectionType, Optional.<String>absent())));
        }

        /**
         * Runs after notifyAdapterOfViewModification has changed the expanded set, so the icon
         * shows the new state; the tint goes through the same mode colour swap as the row styling.
         */
        private void updateArrowButtonIcon(final ImageButton button, final int position) {

            if (expandedSectionTitles.contains(sections.get(position).title)) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_expanded));
            } else {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapsed));
            }

            Util.setDrawableTint(button.getDrawable(), Util.swapColoursForMode(ColorRef.SECTION_LIST_ARROW_TINT.get(), Color.WHITE));

        }

        /**
         * Toggles the row's title in expandedSectionTitles, rebuilds the visible rows and notifies
         * one contiguous range. Example: with rows [A, B] and A having children A1 and A2,
         * expanding A yields [A, A1, A2, B], so positions 1 and 2 are reported as inserted.
         */
        private void notifyAdapterOfViewModification(String title, final int position) {

            // Without this cleanup, an expanded child would keep its own children visible, because
            // configureSections only checks whether a row's direct parent is expanded.
            if (expandedSectionTitles.contains(title)) {
                // Collapsing also collapses any expanded children of this section
                final ImmutableSet<String> sectionTitlesToRemove = FluentIterable.from(expandedSectionTitles)
                        .filter(new Predicate<String>() {
                            @Override
                            public boolean apply(final String subtitle) {
                                // The collapsed row is read from the still-current list; only
                                // titles of visible rows whose parent title equals it are removed
                                // from the expanded set.
                                SectionListModel parentSectionModel = sections.get(position);

                                for (SectionListModel sectionListModel : sections) {
                                    Optional<String> parentTitle = sectionListModel.parentTitle;

                                    if (sectionListModel.title.equalsIgnoreCase(subtitle) && parentTitle.isPresent() && parentTitle.get().equalsIgnoreCase(parentSectionModel.title)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        })
                        .toSet();

                expandedSectionTitles.removeAll(sectionTitlesToRemove);
                expandedSectionTitles.remove(title);

            } else {
                expandedSectionTitles.add(title);
            }

            // This list is built from the updated expanded set and compared with the old list to
            // find the rows that changed.
            final ImmutableList<SectionListModel> sectionListModels = configureSections();

            // A longer list means rows were inserted, so the new positions are looked up in the
            // new list; otherwise the removed positions are looked up in the old list.
            if (sectionListModels.size() > sections.size()) {
                final List<Integer> modifiedPositions = getModifiedPositions(sections, sectionListModels);
                // Only the first changed index and the count are reported, which matches the
                // change when the new rows form one block, as a parent's subtree does in the
                // grouped order.
                notifyItemRangeInserted(modifiedPositions.get(0), modifiedPositions.size());
            } else {
                final List<Integer> modifiedPositions = getModifiedPositions(sectionListModels, sections);
                notifyItemRangeRemoved(modifiedPositions.get(0), modifiedPositions.size());
            }

            sections = sectionListModels;
        }

        @Override
        public int getItemViewType(final int position) {
            // The row's type doubles as the view type, so rows of different depths never share a
            // recycled holder.
            return sections.get(position).type;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        public class SectionsItemViewHolder extends RecyclerView.ViewHolder {
            private View separatorView;
            private LetterSpacingTextView textView;
            private ImageView arrowImageView;

            public SectionsItemViewHolder( View view ) {
                super(view);
                textView = view.findViewById(R.id.cell_section_text_view);
                separatorView = view.findViewById(R.id.cell_section_separator);
                arrowImageView = view.findViewById(R.id.cell_section_icon);
            }

            /**
             * Only works when the cell's icon view is an ImageButton; other icon views are left as
             * they are.
             */
            private void setIcon(final int incomingSectionType, SectionListModel section) {
                if (!(arrowImageView instanceof ImageButton)) {
                    return;
                }
                final ImageButton imageButton = (ImageButton) arrowImageView;

                // Rows with children show an expanded or collapsed arrow for SECTION and
                // SUBSECTION; rows without children keep their space but hide the arrow.
                if (section.hasChild) {
                    if (incomingSectionType == SECTION && expandedSectionTitles.contains(section.title)) {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expanded));
                    }
                    if (incomingSectionType == SECTION && !expandedSectionTitles.contains(section.title)) {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapsed));
                    }
                    if (incomingSectionType == SUBSECTION && expandedSectionTitles.contains(section.title)) {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expanded));
                    }
                    if (incomingSectionType == SUBSECTION && !expandedSectionTitles.contains(section.title)) {
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapsed));
                    }
                    imageButton.setVisibility(View.VISIBLE);
                    Util.setDrawableTint(imageButton.getDrawable(), ColorRef.SECTION_LIST_ARROW_TINT.get());
                } else {
                    imageButton.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Styles one recycled holder by type: top and section rows share
             * applySectionViewStyling, while subsection and sub-subsection rows set their own
             * colours, fonts, tracking and left indent.
             */
            public void configureViewHolder(final int viewHolderType, final SectionListModel section) {


                if (viewHolderType == TOP_SECTION) {
                    applySectionViewStyling(section);
                    // The state-list background is set after applySectionViewStyling's plain
                    // background colour, so the selected colour shows when the row is pressed.
                    itemView.setBackground(Util.getStateListDrawableForBackground(ColorRef.SECTION_LIST_SELECTED_CELL_BACKGROUND.get(), Util.swapColoursForMode(ColorRef.SECTION_LIST_CELL_BACKGROUND.get(), Color.BLACK)));
                }

                if (viewHolderType == SECTION) {
                    setIcon(viewHolderType, section);
                    applySectionViewStyling(section);
                    itemView.setBackground(Util.getStateListDrawableForBackground(ColorRef.SECTION_LIST_SELECTED_CELL_BACKGROUND.get(), Util.swapColoursForMode(ColorRef.SECTION_LIST_CELL_BACKGROUND.get(), Color.BLACK)));
                }

                if (viewHolderType == SUBSECTION) {

                    itemView.setBackground(Util.getStateListDrawableForBackground(ColorRef.SECTION_LIST_SELECTED_CELL_BACKGROUND.get(), Util.swapColoursForMode(ColorRef.SECTION_LIST_SUBSECTION_CELL_BACKGROUND.get(), Color.BLACK)));
                    this.textView.setTextColor(Util.swapColoursForMode(ColorRef.SECTION_LIST_SUBSECTION_NAME.get(), Color.WHITE));

                    setIcon(viewHolderType, section);
                    // setIcon may leave no drawable, so the tint is applied only when one exists.
                    if (arrowImageView.getDrawable() != null) {
                        Util.setDrawableTint(arrowImageView.getDrawable(), ColorRef.SECTION_LIST_ARROW_TINT.get());
                    }

                    textView.setText(BoolRef.SECTION_LIST_SUBSECTION_ALL_UPPERCASE.get() ? section.title.toUpperCase() : section.title);
                    textView.setTypeface(FontRef.SECTION_LIST_SUBSECTION.get());
                    textView.setTextSize(FontSizeRef.SECTION_LIST_SUBSECTION.get());
                    textView.setSpacing(DoubleRef.SECTION_LIST_SUBSECTION_TRACKING.get().floatValue());
                    // The text and the separator get the same left indent, converted from dp to
                    // pixels, so the subsection line starts under its text.
                    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                    layoutParams.setMargins(Util.pixelsFromDp(DoubleRef.SECTION_LIST_SUBSECTION_INDENT.get().intValue()), 0, 0, 0);

                    final ViewGroup.MarginLayoutParams separatorLayoutParams = (ViewGroup.MarginLayoutParams) separatorView.getLayoutParams();
                    separatorLayoutParams.setMargins(Util.pixelsFromDp(DoubleRef.SECTION_LIST_SUBSECTION_INDENT.get().intValue()), 0, 0, 0);
                }

                if (viewHolderType == SUB_SUBSECTION) {
                    itemView.setBackground(Util.getStateListDrawableForBackground(ColorRef.SECTION_LIST_SELECTED_CELL_BACKGROUND.get(), Util.swapColoursForMode(ColorRef.SECTION_LIST_SUB_SUBSECTION_CELL_BACKGROUND.get(), Color.BLACK)));
                    this.textView.setTextColor(Util.swapColoursForMode(ColorRef.SECTION_LIST_SUB_SUBSECTION_NAME.get(), Color.WHITE));
                    // Sub-subsection titles follow the subsection uppercase flag, since this code
                    // has no flag of their own.
                    textView.setText(BoolRef.SECTION_LIST_SUBSECTION_ALL_UPPERCASE.get() ? section.title.toUpperCase() : section.title);
                    textView.setTypeface(FontRef.SECTION_LIST_SUB_SUBSECTION.get());
                    textView.setTextSize(FontSizeRef.SECTION_LIST_SUB_SUBSECTION.get());
                    textView.setSpacing(DoubleRef.SECTION_LIST_SUB_SUBSECTION_TRACKING.get().floatValue());
                    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                    layoutParams.setMargins(Util.pixelsFromDp(DoubleRef.SECTION_LIST_SUB_SUBSECTION_INDENT.get().intValue()), 0, 0, 0);

                    final ViewGroup.MarginLayoutParams separatorLayoutParams = (ViewGroup.MarginLayoutParams) separatorView.getLayoutParams();
                    separatorLayoutParams.setMargins(Util.pixelsFromDp(DoubleRef.SECTION_LIST_SUB_SUBSECTION_INDENT.get().intValue()), 0, 0, 0);
                }

            }

            /**
             * Shared by top and section rows: it sets plain colours, the arrow tint and the
             * section-list text style, and the caller then sets the final background.
             */
            private void applySectionViewStyling(final SectionListModel section) {
                itemView.setBackgroundColor(Util.swapColoursForMode(ColorRef.SECTION_LIST_CELL_BACKGROUND.get(), Color.BLACK));
                this.textView.setTextColor(Util.swapColoursForMode(ColorRef.SECTION_LIST_NAME.get(), Color.WHITE));

                if (arrowImageView.getDrawable() != null) {
                    Util.setDrawableTint(arrowImageView.getDrawable(), Util.swapColoursForMode(ColorRef.SECTION_LIST_ARROW_TINT.get(), Color.WHITE));
                }

                textView.setText(BoolRef.SECTION_LIST_ALL_UPPERCASE.get() ? section.title.toUpperCase() : section.title);
                textView.setTypeface(FontRef.SECTION_LIST.get());
                textView.setTextSize(FontSizeRef.SECTION_LIST.get());
                textView.setSpacing(DoubleRef.SECTION_LIST_TRACKING.get().floatValue());
            }
        }
    }

    /**
     * Maps each grouped section to a model with its type and hasChild flag, then keeps the
     * top-level rows and the rows whose parent title is in the expanded set; order follows
     * dataStoreSections.
     */
    private ImmutableList<SectionListModel> configureSections() {
        return FluentIterable.from(dataStoreSections)
                .transform(new Function<Section, SectionListModel>() {
                    @Override
                    public SectionListModel apply(final Section section) {
                        // getSectionType scans dataStoreSections for the parent, so each rebuild
                        // costs a scan per row.
                        return new SectionListModel(section.getDatabaseId(), section.getTitle(), section.getParentSectionTitle(), section.getListId(), section.getUrl(), section.getAdPath(), section.getParentAdPath(), getSectionType(section));
                    }
                })
                .transform(new Function<SectionListModel, SectionListModel>() {
                    @Override
                    public SectionListModel apply(final SectionListModel section) {
                        return setSectionHasChild(section);
                    }
                })
                .filter(new Predicate<SectionListModel>() {
                    @Override
                    public boolean apply(final SectionListModel input) {

                        //allow sections that are parents or child of an expanded section through the filter

                        if (input.parentTitle.isPresent() && sectionIsExpanded(input.parentTitle.get())) {
                            return true;
                        }

                        // Rows with a parent but a collapsed one are dropped here, while rows with
                        // no parent always pass.
                        return !input.parentTitle.isPresent();
                    }
                })
                .toList();
    }

    /**
     * Marks the model when any stored section names it as parent, matched case-insensitively; the
     * model itself is changed and returned.
     */
    private SectionListModel setSectionHasChild(final SectionListModel section) {
        for (Section s : dataStoreSections) {
            final Optional<String> parentSectionTitleOption = s.getParentSectionTitle();
            if (parentSectionTitleOption.isPresent() && parentSectionTitleOption.get().equalsIgnoreCase(section.title)) {
                section.hasChild = true;
            }
        }
        return section;
    }

    /**
     * A visible row's data copied from a Section, plus its depth type and whether any section
     * names it as parent.
     */
    private class SectionListModel {
        String id;
        String title;
        Optional<String> parentTitle;
        Optional<String> listId;
        Optional<URI> url;
        Optional<List<String>> adPath;
        Optional<List<String>> parentAdPath;
        int type;
        /**
         * Starts false and is set only by setSectionHasChild; it decides whether the arrow is
         * shown.
         */
        boolean hasChild;


        public SectionListModel(
                final String id,
                final String title,
                final Optional<String> parentTitle,
                final Optional<String> listId,
                final Optional<URI> url,
                final Optional<List<String>> adPath,
                final Optional<List<String>> parentAdPath,
                final int type
        ) {
            this.hasChild = false;
            this.id = id;
            this.title = title;
            this.parentTitle = parentTitle;
            this.listId = listId;
            this.url = url;
            this.adPath = adPath;
            this.parentAdPath = parentAdPath;
            this.type = type;
        }

        /**
         * Builds the names and ad paths of this row, its parent and its grandparent under the keys
         * "base", "parent" and "grandparent". A key not filled by the type's case stays absent.
         * Example: for sub-subsection Football under Sport under News, the names become Football,
         * Sport and News.
         */
        public AdPathParams getAdPathParams() {

            Optional<String> maybeBaseTitle = Optional.of(title);
            Optional<List<String>> maybeBaseAdPath = adPath;

            Optional<String> maybeParentTitle = parentTitle;
            Optional<List<String>> maybeParentAdPath = Optional.absent();
            Optional<String> maybeGrandparentTitle = Optional.absent();
            Optional<List<String>> maybeGrandparentAdPath = Optional.absent();

            // The parent is found by exact, case-sensitive title; if no section matches, the
            // parent ad path and grandparent values stay absent.
            if (maybeParentTitle.isPresent()) {
                for (Section section : dataStoreSections) {
                    if (section.getTitle().equals(maybeParentTitle.get())) {
                        Optional<String> maybeGrandparentSectionTitle = section.getParentSectionTitle();
                        if (maybeGrandparentSectionTitle.isPresent()) {
                            maybeGrandparentTitle = maybeGrandparentSectionTitle;
                        }

                        // The parent ad path is this row's own parentAdPath field, while the
                        // grandparent ad path is the parent section's parentAdPath.
                        maybeParentAdPath = parentAdPath;

                        maybeGrandparentAdPath = section.getParentAdPath();
                    }
                }
            }

            // Every key starts absent, so AdPathParams always receives all three keys.
            Map<String, Optional<List<String>>> maybeAdPaths = new HashMap<>();
            maybeAdPaths.put("base", Optional.<List<String>>absent());
            maybeAdPaths.put("parent", Optional.<List<String>>absent());
            maybeAdPaths.put("grandparent", Optional.<List<String>>absent());

            Map<String, Optional<String>> maybeSectionNames = new HashMap<>();
            maybeSectionNames.put("base", maybeBaseTitle);
            maybeSectionNames.put("parent", Optional.<String>absent());
            maybeSectionNames.put("grandparent", Optional.<String>absent());

            AdPathParams.Type adPathParamsType;
            switch (type) {
                // The top row is reported as a top-level section with no base ad path.
                case TOP_SECTION:
                    adPathParamsType = AdPathParams.Type.TOP_LEVEL_SECTION;
                    break;

                case SECTION:
                    adPathParamsType = AdPathParams.Type.TOP_LEVEL_SECTION;
                    maybeAdPaths.put("base", maybeBaseAdPath);
                    break;

                case SUBSECTION:
                    adPathParamsType = AdPathParams.Type.SUBSECTION;
                    maybeSectionNames.put("base", maybeBaseTitle);
                    maybeSectionNames.put("parent", maybeParentTitle);
                    maybeAdPaths.put("base", maybeBaseAdPath);
                    maybeAdPaths.put("parent", maybeParentAdPath);
                    break;

                case SUB_SUBSECTION:
                    adPathParamsType = AdPathParams.Type.SUB_SUBSECTION;
                    maybeSectionNames.put("base", maybeBaseTitle);
                    maybeSectionNames.put("parent", maybeParentTitle);
                    maybeSectionNames.put("grandparent", maybeGrandparentTitle);
                    maybeAdPaths.put("base", maybeBaseAdPath);
                    maybeAdPaths.put("parent", maybeParentAdPath);
                    maybeAdPaths.put("grandparent", maybeGrandparentAdPath);
                    break;

                default:
                    adPathParamsType = AdPathParams.Type.TOP_LEVEL_SECTION;
                    break;
            }

            return new AdPathParams(maybeSectionNames, maybeAdPaths, adPathParamsType);
        }
    }

    /**
     * Called by StatusView's reload control: it shows LOADING, then starts the fetch, and the
     * store is read again only if that fetch succeeds.
     */
    @Override
    public void requestReload() {
        contentReloading = true;
        updateNoContentView();
        fetchSectionsThenUpdate();
    }

    /**
     * Returns the indices in current whose id, compared case-insensitively, appears nowhere in
     * previous. Example: previous [A, B] and current [A, A1, B] give [1].
     */
    private ImmutableList<Integer> getModifiedPositions(final List<SectionListModel> previous, final List<SectionListModel> current) {

        final List<Integer> modifiedPositions = new ArrayList<>();

        for (int i = 0; i < current.size(); i++) {

            final SectionListModel sectionListModel = current.get(i);
            final Optional<SectionListModel> match = FluentIterable.from(previous).filter(
                    new Predicate<SectionListModel>() {
                        @Override
                        public boolean apply(final SectionListModel input) {
                            return input.id.equalsIgnoreCase(sectionListModel.id);
                        }
                    }).first();

            // An index is recorded only when no row in the other list has the same id, so rows
            // that only moved are not reported.
            if (!match.isPresent()) {
                modifiedPositions.add(i);
            }
        }

        return ImmutableList.copyOf(modifiedPositions);
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }
}
