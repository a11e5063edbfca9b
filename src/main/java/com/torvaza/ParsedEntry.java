/*
 * Holds one entry read from a '|'-separated line of nine fields, in order: priority, name, image,
 * title, headline, description, target package, required package and count. parse fills the fields
 * and reports success; the getters read them.
 */
package com.torvaza;

public class ParsedEntry {
    private int priority;
    private String name;
    private String image;
    private String title;
    private String headline;
    private String description;
    private String targetPackage;
    private String requiredPackage;
    private int count;

    public int getPriority() {
        return priority;
    }

    public int getCount() {
        return count;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getHeadline() {
        return headline;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public String getRequiredPackage() {
        return requiredPackage;
    }

    /**
     * False for null, for any field count but nine, or when the first or last field isn't an
     * integer; e.g. "1|a|b|c|d|e|f|g|3" succeeds. split drops trailing empty fields, so a line
     * ending in "||" comes up short, and a bad count leaves earlier fields already overwritten.
     */
    public boolean parse(String entry) {
        if (entry == null)
            return false;
        try {
            String[] split = entry.split("\\|");
            if (split.length != 9)
                return false;
            this.priority = Integer.parseInt(split[0]);
            this.name = split[1];
            this.image = split[2];
            this.title = split[3];
            this.headline = split[4];
            this.description = split[5];
            this.targetPackage = split[6];
            this.requiredPackage = split[7];
            this.count = Integer.parseInt(split[8]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
