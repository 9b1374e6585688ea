/*
 * A fixed feed whose content is a given list of settings item view models. The list is assigned
 * directly, not copied.
 */
package com.solvalor.barcelona.feed;

import com.welvotec.library.feeds.Feed;
import com.solvalor.barcelona.settings.SettingsItemViewModel;

import java.util.List;

public class SettingsFeed extends Feed<SettingsItemViewModel> {

    public SettingsFeed(List<SettingsItemViewModel> settingsItemViewModels) {
        super();
        this.content = settingsItemViewModels;
    }
}
