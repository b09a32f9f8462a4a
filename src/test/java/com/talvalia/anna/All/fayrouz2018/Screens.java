/*
 * Builds the parameter lists for the screen tests by reading the launcher's string-array resource
 * straight from its XML file with DOM. It keeps the items whose text starts with Audio and, when
 * the screens property is set, only the names that property gives. The title method resolves a
 * screen's title string later, once Robolectric's application exists.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The screens that the launcher lists, which the job tests run over (-Dscreens=A,B runs those only). */
final class Screens {
    private Screens() {
    }

    /** Read from the launcher's resource file, before the tests' Android environment starts. */
    static List<Object[]> listed() throws Exception {
        // The launcher.entries property must be set, because new File(null) throws
        // NullPointerException.
        File file = new File(System.getProperty("launcher.entries"));
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("string-array");
        // When the property is unset it splits to a single empty string, which turns the filter
        // off; a value of AudioA,AudioB keeps only those two exact names.
        List<String> only = Arrays.asList(System.getProperty("screens", "").split(","));
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (array.getAttribute("name").equals("activity_000_entries")) {
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    String screen = items.item(j).getTextContent().trim();
                    if (screen.startsWith("Audio") && (only.get(0).isEmpty() || only.contains(screen))) {
                        screens.add(new Object[] {screen});
                    }
                }
            }
        }
        return screens;
    }

    /** The screen's title, which the launcher shows. */
    static String title(String screen) {
        Context app = RuntimeEnvironment.getApplication();
        // An unknown screen gives identifier 0, and getString(0) then throws
        // Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
    }
}
