/*
 * Feeds tab sections into the taxonomy manager, one addTab call per section paired with its tab
 * name, then posts one update event.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.TabsUpdatedEvent;

import java.util.List;

public class TabResult  {
    List<Tab> taxonomy;

    public void process() {
        for (Tab t : taxonomy) {
            for(TabSection ts : t.sections) {
                TaxonomyManager.getInstance().addTab(t.tab, ts);
            }
        }

        EventManager.getInstance().postEvent(new TabsUpdatedEvent());
    }

    /**
     * Private JSON shape for one tab entry; it is used only inside this class.
     */
    private static class Tab{
        String tab;
        List<TabSection> sections;
    }
}
