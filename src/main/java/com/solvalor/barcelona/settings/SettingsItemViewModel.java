/*
 * Describes one row of the settings list: its title, an optional Setting naming the action the row
 * stands for, and a view type that chooses how the row is drawn.
 */
package com.solvalor.barcelona.settings;

import com.google.common.base.Optional;

public class SettingsItemViewModel {

    private String title;
    private Optional<Setting> setting;
    private SettingsItemViewType settingsItemViewType;

    public SettingsItemViewModel(String title, Optional<Setting> setting, SettingsItemViewType settingsItemViewType) {
        this.title = title;
        this.setting = setting;
        this.settingsItemViewType = settingsItemViewType;
    }

    /**
     * For rows with no action, such as section headers; the setting becomes absent rather than
     * null, so getSetting can be checked with isPresent.
     */
    public SettingsItemViewModel(String title, SettingsItemViewType settingsItemViewType) {
        this.title = title;
        this.setting = Optional.absent();
        this.settingsItemViewType = settingsItemViewType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title is the only field that can change after construction.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public Optional<Setting> getSetting() {
        return setting;
    }

    public SettingsItemViewType getSettingsItemViewType() {
        return settingsItemViewType;
    }

    public void close() {

    }

    public enum Setting {
        ABOUT, BREAKING_NEWS, FAQ, FEEDBACK, PRIVACY_POLICY, SHARE_APP, TERMS_OF_USE, JANRAIN_SIGN_IN, ACKNOWLEDGEMENTS, FONT_SETTINGS
    }

    /**
     * Chooses the row's layout; headers carry no Setting in the rows SettingsModels builds.
     */
    public enum SettingsItemViewType {
        HEADER, ROW, ROW_WITH_WIDGET, SIGN_IN_ROW
    }
}
