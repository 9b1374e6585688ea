/*
 * Pairs a parsed AppConfig with its flat section list so the factory's output can be saved in one
 * transaction, and finds the main section in that list.
 */
package com.solvalor.barcelona.persistence.model;

import java.util.Collection;

public class AppConfigAndSections {

    private AppConfig appConfig;
    private Collection<Section> sections;

    public AppConfigAndSections(AppConfig appConfig, Collection<Section> sections)  {
        this.appConfig = appConfig;
        this.sections = sections;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Collection<Section> getSections() {
        return sections;
    }

    /**
     * Returns the first section marked main in iteration order, or null; both helpers below rescan
     * the list and return null when none exists.
     */
    public Section getMainSection() {
        for (Section section : sections) {
            if (section.isMainSection()) {
                return section;
            }
        }

        return null;
    }

    public String getMainSectionListId() {
        if (getMainSection() == null) {
            return null;
        } else {
            return getMainSection().getListId().orNull();
        }
    }

    public String getMainSectionKey() {
        if (getMainSection() == null) {
            return null;
        } else {
            return getMainSection().getKey();
        }
    }
}
