/*
 * Builds the ordered list of rows for the settings screen. buildSettings makes each row from
 * localized string resources, except the app section header, which takes the paper's name from the
 * property configuration. It then adds the rows in display order, preceded by an account header
 * when the sso_enabled boolean resource is true. The finished list is wrapped in a SettingsModels
 * and handed out as is.
 */
package com.solvalor.barcelona.settings;

import android.content.Context;

import com.google.common.base.Optional;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.StringRef;

import java.util.ArrayList;
import java.util.List;

public class SettingsModels {

    /**
     * Held in display order; positions shift by one when the account header is present.
     */
    private final List<SettingsItemViewModel> settingsModels;

    /**
     * Builds fresh row objects from the given context on every call. It reads PROPERTY_NAME twice,
     * once for the app header and once for the share row, so the property configuration must be
     * loadable by then.
     */
    public static SettingsModels buildSettings(Context context) {
        // Headers built through the two-argument constructor get an absent Setting.
        SettingsItemViewModel notificationsTitleModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_notifications),
                SettingsItemViewModel.SettingsItemViewType.HEADER
        );

        // The one row in this list built as ROW_WITH_WIDGET, so it is the only row expected to
        // show a widget beside its title.
        SettingsItemViewModel breakingNewsToggleModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_breaking_news),
                Optional.of(SettingsItemViewModel.Setting.BREAKING_NEWS),
                SettingsItemViewModel.SettingsItemViewType.ROW_WITH_WIDGET
        );

        // Passes Optional.absent() explicitly; this has the same effect as the two-argument
        // constructor used for the other headers.
        SettingsItemViewModel userTitleModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_user_settings),
                Optional.<SettingsItemViewModel.Setting>absent(),
                SettingsItemViewModel.SettingsItemViewType.HEADER
        );

        SettingsItemViewModel fontSettingsModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_font_settings),
                Optional.of(SettingsItemViewModel.Setting.FONT_SETTINGS),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        // Titled with the configured property name instead of a string resource, so this header
        // follows the paper's configuration.
        SettingsItemViewModel appTitleModel = new SettingsItemViewModel(
                StringRef.PROPERTY_NAME.get(),
                Optional.<SettingsItemViewModel.Setting>absent(),
                SettingsItemViewModel.SettingsItemViewType.HEADER
        );

        SettingsItemViewModel aboutModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_about),
                Optional.of(SettingsItemViewModel.Setting.ABOUT),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        SettingsItemViewModel feedbackModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_feedback),
                Optional.of(SettingsItemViewModel.Setting.FEEDBACK),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        SettingsItemViewModel faqModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_faq),
                Optional.of(SettingsItemViewModel.Setting.FAQ),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        // The share resource is a format string whose placeholder takes the property name; for
        // example, a resource of "Share %s" and a name of "Daily Times" give "Share Daily Times".
        SettingsItemViewModel shareAppModel = new SettingsItemViewModel(
                String.format(context.getResources().getString(R.string.settings_share_app), StringRef.PROPERTY_NAME.get()),
                Optional.of(SettingsItemViewModel.Setting.SHARE_APP),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        SettingsItemViewModel privacyPolicyModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_privacy_policy),
                Optional.of(SettingsItemViewModel.Setting.PRIVACY_POLICY),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        SettingsItemViewModel termsOfUseModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_terms_of_use),
                Optional.of(SettingsItemViewModel.Setting.TERMS_OF_USE),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        SettingsItemViewModel acknowledgementsModel = new SettingsItemViewModel(
                context.getResources().getString(R.string.settings_acknowledgements),
                Optional.of(SettingsItemViewModel.Setting.ACKNOWLEDGEMENTS),
                SettingsItemViewModel.SettingsItemViewType.ROW
        );

        // The order of the add calls below, not the order of construction above, sets the display
        // order; feedback is built before FAQ but is listed after it.
        List<SettingsItemViewModel> list = new ArrayList<>();
        // With the flag true the list holds 13 rows, otherwise 12.
        if (context.getResources().getBoolean(R.bool.sso_enabled)) {
            list.add(new SettingsItemViewModel(context.getResources().getString(R.string.settings_account_header),
                    SettingsItemViewModel.SettingsItemViewType.HEADER));
        }
        list.add(notificationsTitleModel);
        list.add(breakingNewsToggleModel);
        list.add(userTitleModel);
        list.add(fontSettingsModel);
        list.add(appTitleModel);
        list.add(aboutModel);
        list.add(faqModel);
        list.add(feedbackModel);
        list.add(shareAppModel);
        list.add(privacyPolicyModel);
        list.add(termsOfUseModel);
        list.add(acknowledgementsModel);
        // Hands over the same mutable ArrayList without copying it.
        return new SettingsModels(list);
    }

    /**
     * Private, so buildSettings is the only way to obtain an instance.
     */
    private SettingsModels(List<SettingsItemViewModel> settingsModels) {
        this.settingsModels = settingsModels;
    }

    /**
     * Returns the backing list itself, so any change a caller makes is seen by every other holder
     * of this instance.
     */
    public List<SettingsItemViewModel> getSettingsModels() {
        return settingsModels;
    }
}
