/*
 * Checks that scroll analytics turn milliseconds of active time into whole seconds, for a story
 * visit and for a section visit, both longer than a minute.
 */
package com.solvalor.barcelona.analytics;

import static org.junit.Assert.assertEquals;

import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.persistence.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void theScrollDataOfALongVisitCarriesAllItsActiveSeconds() {
        Date now = new Date();
        StoryContentSource.LoadedStory story = new StoryContentSource.LoadedStoryData("story-storm", "stories", new Story());
        // 75000 ms gives "75" and 125000 ms gives "125": the value is the full count of seconds,
        // not a remainder within a minute.
        assertEquals("75", AnalyticsManager.prepareScrollData(story, now, 50, 75000).get("active_time_on_page"));
        assertEquals("125", AnalyticsManager.prepareSectionScrollData(now, 50, 125000).get("active_time_on_page"));
    }
}
