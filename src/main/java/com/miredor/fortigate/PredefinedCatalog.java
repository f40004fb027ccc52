/*
 * Loads name-to-text tables from an XML resource on the class path and answers lookups in both
 * directions. The constructor first calls LicenseVerifier.verifyCertificate, then parses the
 * resource once and fills eleven Hashtables, one per section. Each table is keyed by a child
 * element's name, with that child's text as the value. lookupValue maps a section name and a key
 * to its text, and lookupKey searches a section for the key whose text equals a given value. The
 * shown methods fill the tables only in the constructor and only read them afterwards.
 */
package com.miredor.fortigate;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class PredefinedCatalog {
    /**
     * Fixed at false here, so the per-entry console lines in the constructor are printed only if
     * this is changed.
     */
    boolean debugLogging = false;   // Turns on or off debug messages to console
    /**
     * Resolved through the class loader, so it is a path from the class path root with no leading
     * slash.
     */
    String resourcePath  = "com/miredor/fortigate/resource/etc/predefined.xml";

    /**
     * Each table holds String element names as keys and String element texts as values; the
     * section each table comes from matches the type strings tested in lookupValue.
     */
    Hashtable services;
    Hashtable protocols;
    Hashtable priorities;
    Hashtable ipsTypes;
    Hashtable ipsStatuses;

    Hashtable avTypes;
    Hashtable avStatuses;
    Hashtable spamTypes;
    Hashtable spamStatuses;
    Hashtable webfilterTypes;
    Hashtable webfilterStatuses;

    public PredefinedCatalog () {
    	// Runs before any parsing, so its effects on the license check happen before any table
    	// exists.
    	LicenseVerifier.verifyCertificate();  // Check the license certificate first

        // These definitions are from the predefined resource file.
        Document       doc;
        SAXBuilder     builder         = new SAXBuilder();

        try {
            // getResource yields a URL that SAXBuilder reads; a missing resource or malformed XML
            // lands in the catch below.
            doc = builder.build(getClass().getClassLoader().getResource(resourcePath));
        } catch (Exception e) {
            System.out.println("Unable to load predefined!");
            doc = null;
        }

        Element config = doc.getRootElement();

        // Load predefined object for fortigate system
        // Get predefined services
        services = new Hashtable();
        // Each of the eleven sections is looked up by element name and must be present, since its
        // child list is read straight away.
        Element section  = config.getChild("service");
        Element varNode;
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            // getChildText returns the text of the first child with that name, so if a section
            // repeats an element name every put for it stores the first one's text; an element
            // with no text gives an empty string, not null.
            services.put(varNode.getName(), section.getChildText(varNode.getName()));
            // Example: a child <http>80</http> under the service section gives key "http" and
            // value "80", printed as "predefined object loaded: http,80".
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined protocols
        protocols = new Hashtable();
        // Same pattern as the service section; each later block differs only in the element name
        // read and the table filled.
        section   = config.getChild("protocol");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            protocols.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined priorities
        priorities = new Hashtable();
        section    = config.getChild("priority");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            priorities.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined ips_types
        ipsTypes = new Hashtable();
        section  = config.getChild("ips_type");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            ipsTypes.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined ips_status
        ipsStatuses = new Hashtable();
        section     = config.getChild("ips_status");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            ipsStatuses.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined av_type
        avTypes = new Hashtable();
        section = config.getChild("av_type");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            avTypes.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined av_status
        avStatuses = new Hashtable();
        section    = config.getChild("av_status");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            avStatuses.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined spam_type
        spamTypes = new Hashtable();
        section   = config.getChild("spam_type");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            spamTypes.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined spam_status
        spamStatuses = new Hashtable();
        section      = config.getChild("spam_status");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext(); ) {
            varNode = (Element) iter.next();
            spamStatuses.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined webfilter_type
        webfilterTypes = new Hashtable();
        section        = config.getChild("webfilter_type");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            webfilterTypes.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

        // Get predefined webfilter_status
        webfilterStatuses = new Hashtable();
        section           = config.getChild("webfilter_status");
        for (Iterator iter = section.getChildren().iterator(); iter.hasNext();) {
            varNode = (Element) iter.next();
            webfilterStatuses.put(varNode.getName(), section.getChildText(varNode.getName()));
            if (debugLogging)
                System.out.println(new StringBuffer("predefined object loaded: ").append(varNode.getName()).append(",").append(section.getChildText(varNode.getName())).toString());
        }

    }
    /**
     * Tests each type name in turn, and only the branch whose name equals type can assign. The
     * result is that table's value for key, or null when the type is unknown or the key is absent.
     * For example, lookupValue("priority", k) returns priorities.get(k) while lookupValue("level",
     * k) returns null; type must be non-null because equals is called on it.
     */
    public final String lookupValue(String type, String key) {
        String predefined = null;

        // containsKey guards the get so an absent key leaves predefined at null.
        if (type.equals("service") && services.containsKey(key))
            predefined = (String) services.get(key);

        if (type.equals("protocol") && protocols.containsKey(key))
            predefined = (String) protocols.get(key);

        if (type.equals("priority") && priorities.containsKey(key))
            predefined = (String) priorities.get(key);

        if (type.equals("ips_type") && ipsTypes.containsKey(key))
            predefined = (String) ipsTypes.get(key);

        if (type.equals("ips_status") && ipsStatuses.containsKey(key))
            predefined = (String) ipsStatuses.get(key);

        if (type.equals("av_type") && avTypes.containsKey(key))
            predefined = (String) avTypes.get(key);

        if (type.equals("av_status") && avStatuses.containsKey(key))
            predefined = (String) avStatuses.get(key);

        if (type.equals("spam_type") && spamTypes.containsKey(key))
            predefined = (String) spamTypes.get(key);

        if (type.equals("spam_status") && spamStatuses.containsKey(key))
            predefined = (String) spamStatuses.get(key);

        if (type.equals("webfilter_type") && webfilterTypes.containsKey(key))
            predefined = (String) webfilterTypes.get(key);

        if (type.equals("webfilter_status") && webfilterStatuses.containsKey(key))
            predefined = (String) webfilterStatuses.get(key);

        return predefined;
    }
    /**
     * Reverse lookup by a linear scan over every entry of the matching table. There is no
     * "service" branch, so that type, like any unknown type, returns null.
     */
    public final String lookupKey(String type, String value) {
        String predefined = null;
        String key        = null;

        if (type.equals("protocol")) {
            Enumeration e = protocols.keys();
            // The loop does not stop at a match, so when several keys share the value the last one
            // in the Hashtable's enumeration order wins. That order does not follow insertion: if
            // keys "a" and "b" both map to "x", either may be returned.
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                // A null value never matches because equals(null) is false, so the result stays
                // null.
                if (((String) protocols.get(key)).equals(value))
                    predefined = key;
            }
        }

        // Same scan for priorities; each following block repeats it for another table.
        if (type.equals("priority")) {
            Enumeration e = priorities.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) priorities.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("ips_type")) {
            Enumeration e = ipsTypes.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) ipsTypes.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("ips_status")) {
            Enumeration e = ipsStatuses.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) ipsStatuses.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("av_type")) {
            Enumeration e = avTypes.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) avTypes.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("av_status")) {
            Enumeration e = avStatuses.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) avStatuses.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("spam_type")) {
            Enumeration e = spamTypes.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) spamTypes.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("spam_status")) {
            Enumeration e = spamStatuses.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) spamStatuses.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("webfilter_type")) {
            Enumeration e = webfilterTypes.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) webfilterTypes.get(key)).equals(value))
                    predefined = key;
            }
        }

        if (type.equals("webfilter_status")) {
            Enumeration e = webfilterStatuses.keys();
            while (e.hasMoreElements()) {
                key      = (String) e.nextElement();
                if (((String) webfilterStatuses.get(key)).equals(value))
                    predefined = key;
            }
        }

        // Null when no entry in the chosen table has exactly the given text; the comparison is
        // case-sensitive.
        return predefined;
    }
}
