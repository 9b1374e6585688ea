/*
 * Turns settings view models into RecyclerView cells for a feed: each model's view type ordinal
 * picks one of four layouts when a holder is created, and the same ordinal picks how the holder is
 * filled on bind. Styling comes from the app's font, font size, colour and boolean property
 * references. Most styling is applied on each bind, while sign-in rows are styled once when
 * created. Taps on headers, rows and widget rows are passed to the feed's listeners along with the
 * tapped model. The widget row's switch reads and writes the breaking-news flag in default shared
 * preferences and subscribes or unsubscribes a Firebase topic to match.
 */
package com.solvalor.barcelona.feed.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.BoolRef;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.settings.SettingsItemViewModel;
import com.solvalor.barcelona.util.Util;

/**
 * View types are ordinals of SettingsItemViewType, so onCreateViewHolder, canBindViewType and the
 * holder's configureViewHolder all test the same enum constants; adding a type means updating each
 * of them.
 */
public class SettingsFeedViewAdapter
        extends RecyclerViewFeedViewAdapter<SettingsItemViewModel> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Each branch inflates with attachToRoot false, because RecyclerView attaches the cell
        // itself.
        if(viewType == SettingsItemViewModel.SettingsItemViewType.HEADER.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_settings_header, parent, false);
        }
        else if(viewType == SettingsItemViewModel.SettingsItemViewType.ROW.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_settings_row, parent, false);
        }
        else if(viewType == SettingsItemViewModel.SettingsItemViewType.SIGN_IN_ROW.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_settings_sign_in_row, parent, false);

            // Sign-in rows are styled here, once per created view, because configureViewHolder has
            // no sign-in branch; this text and background stay as set at creation when the holder
            // is rebound.
            TextView textView = view.findViewById(R.id.cell_settings_row_text_view);
            textView.setTextSize(FontSizeRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTypeface(FontRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTextColor(Util.swapColoursForMode(ColorRef.SETTINGS_CELL_MAIN_TITLE_TEXT.get(), Color.WHITE));

            view.setBackgroundColor(Util.swapColoursForMode(ColorRef.SETTINGS_CELL_ROW_BACKGROUND.get(), Color.BLACK));
        }
        else if(viewType == SettingsItemViewModel.SettingsItemViewType.ROW_WITH_WIDGET.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_settings_widget, parent, false);
        }
        else {
            // Any ordinal outside the four known types is logged and rejected; canBindViewType
            // reports the same four, so the feed should not route other types to this adapter.
            Log.d("Unrecognized view holder type: %s", viewType);
            throw new IllegalArgumentException();
        }
        return new SettingsItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object obj) {
        // The cast runs before the content check, so the holder must come from this adapter's
        // onCreateViewHolder or a ClassCastException follows; content that is not a settings model
        // is skipped without binding.
        SettingsItemViewHolder viewHolder = (SettingsItemViewHolder)holder;

        if (obj instanceof SettingsItemViewModel) {
            // The view type is recomputed from the model rather than read from the holder, so
            // binding follows the current model's type.
            viewHolder.configureViewHolder(getItemViewType(obj), (SettingsItemViewModel) obj);
        }
    }

    @Override
    public int getItemViewType(Object obj) {
        // Casts without checking; callers are expected to pass only content that acceptsContent
        // approved.
        SettingsItemViewModel cellModel = (SettingsItemViewModel)obj;
        return cellModel.getSettingsItemViewType().ordinal();
    }

    @Override
    public boolean acceptsContent(Object obj) {
        return obj instanceof SettingsItemViewModel;
    }

    @Override
    public boolean canBindViewType(int viewType) {
        return  (viewType == SettingsItemViewModel.SettingsItemViewType.HEADER.ordinal()) ||
                (viewType == SettingsItemViewModel.SettingsItemViewType.ROW.ordinal()) ||
                (viewType == SettingsItemViewModel.SettingsItemViewType.ROW_WITH_WIDGET.ordinal()) ||
                (viewType == SettingsItemViewModel.SettingsItemViewType.SIGN_IN_ROW.ordinal());
    }

    /**
     * Holds the cell's root view and, for widget rows, the switch; one holder can be rebound to
     * different models, so its views and listeners are set again on each bind.
     */
    private class SettingsItemViewHolder
            extends RecyclerView.ViewHolder {

        private View view;
        /**
         * Set only by configureSettingRowWithWidget; stays null for headers and plain rows.
         */
        private SwitchCompat toggleSwitch;

        public SettingsItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        public void configureViewHolder(int viewType, final SettingsItemViewModel content) {

            // Sign-in rows match no branch here and get no click listener from this holder.
            if(viewType == SettingsItemViewModel.SettingsItemViewType.HEADER.ordinal()) {
                configureSettingHeader(content);
            }
            else if(viewType == SettingsItemViewModel.SettingsItemViewType.ROW.ordinal()) {
                configureSettingRow(content);
            }
            else if(viewType == SettingsItemViewModel.SettingsItemViewType.ROW_WITH_WIDGET.ordinal()) {
                configureSettingRowWithWidget(content);
            }
        }

        private void configureSettingHeader(final SettingsItemViewModel content) {
            TextView textView = view.findViewById(R.id.cell_settings_header_text_view);

            // toUpperCase without a locale argument uses the device's default locale.
            if (BoolRef.SETTINGS_SECTION_HEADER_ALL_UPPERCASE.get()) {
                textView.setText(content.getTitle().toUpperCase());
            } else {
                textView.setText(content.getTitle());
            }

            textView.setTextSize(FontSizeRef.SETTINGS_SECTION_HEADER.get());
            textView.setTypeface(FontRef.SETTINGS_SECTION_HEADER.get());
            textView.setTextColor(Util.swapColoursForMode(ColorRef.SETTINGS_SECTION_HEADER_TEXT.get(), Color.WHITE));

            view.setBackgroundColor(Util.swapColoursForMode(ColorRef.SETTINGS_CELL_HEADER_BACKGROUND.get(), Color.DKGRAY));

            // Each bind replaces the previous listener, so the callback carries the model
            // currently shown in this reused cell.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyListenersViewWasTappedForContent(content);
                }
            });
        }

        private void configureSettingRow(final SettingsItemViewModel content) {
            TextView textView = view.findViewById(R.id.cell_settings_row_text_view);
            textView.setText(content.getTitle());

            textView.setTextSize(FontSizeRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTypeface(FontRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTextColor(Util.swapColoursForMode(ColorRef.SETTINGS_CELL_MAIN_TITLE_TEXT.get(), Color.WHITE));

            // The whole cell gets a drawable built from the selected-background colour and the
            // normal row colour; headers use a flat background colour instead.
            itemView.setBackground(Util.getStateListDrawableForBackground(ColorRef.SETTINGS_CELL_SELECTED_BACKGROUND.get(), Util.swapColoursForMode(ColorRef.SETTINGS_CELL_ROW_BACKGROUND.get(), Color.BLACK)));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyListenersViewWasTappedForContent(content);
                }
            });
        }

        private void configureSettingRowWithWidget(final SettingsItemViewModel content) {
            TextView textView = view.findViewById(R.id.cell_settings_widget_text_view);
            textView.setText(content.getTitle());

            textView.setTextSize(FontSizeRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTypeface(FontRef.SETTINGS_CELL_MAIN_TITLE.get());
            textView.setTextColor(Util.swapColoursForMode(ColorRef.SETTINGS_CELL_MAIN_TITLE_TEXT.get(), Color.WHITE));

            // Looked up on every bind because the holder may be reused, and the switch's click
            // handler reads this field at tap time.
            toggleSwitch = view.findViewById(R.id.cell_settings_widget_toggle_switch);
            // setChecked does not fire an OnClickListener, so restoring the stored value on bind
            // never triggers the preference and topic update below; only a user tap does.
            configureBreakingNewsToggleSwitch();

            toggleSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time the click is delivered, isChecked already holds the new state,
                    // so the stored value matches what the user sees.
                    updateBreakingNewsSharedPreference(BarcelonaApplication.getApplication(), toggleSwitch.isChecked());
                }
            });

            // The row reports its own taps; a tap on the switch is consumed by the switch and goes
            // to its listener instead.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyListenersViewWasTappedForContent(content);
                }
            });
        }

        private void configureBreakingNewsToggleSwitch() {
            // Guards against a layout without the switch id, where findViewById returns null.
            if(toggleSwitch == null) {
                return;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
            // A missing preference reads as true, so the switch shows on until the user turns it
            // off.
            toggleSwitch.setChecked(sharedPreferences.getBoolean(PreferencesKeys.getPreferencesKeyBreakingNews(), true));
        }

        private void updateBreakingNewsSharedPreference(BarcelonaApplication application, boolean subscribing) {

            // Update the Firebase topic subscription and the shared preference...
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
            // The topic is fetched before the branch, even though only the subscribe path uses it.
            String latestTopic = Util.getFirebaseTopic(application);
            if(subscribing) {
                Util.subscribeFirebaseTopic(sharedPreferences, latestTopic);
            }
            else {
                Util.unsubscribeFirebaseTopic(sharedPreferences);
            }
            // The flag is written after the topic call; apply saves asynchronously, so the new
            // value is visible in memory at once but may reach disk later.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(PreferencesKeys.getPreferencesKeyBreakingNews(), subscribing);
            editor.apply();
        }
    }


}
