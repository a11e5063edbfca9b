package com.torvaza;

/**
 * One record from a pipe-separated line that must have exactly nine fields. The first and last
 * fields must be integers.
 */
public class ParsedEntry {
    private int priority;
    private String name;
    private String label;
    private String packageName;
    private String category;
    private String description;
    private String url;
    private String version;
    private int count;

    public int getPriority() {
        return priority;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean parse(String entry) {
        if (entry == null)
            return false;
        try {
            // split drops trailing empty strings. "1|a|b|c|d|e|f|g|" gives eight pieces and is
            // rejected. If field 8 is not a number, fields 0 to 7 have already been overwritten
            // before false is returned.
            String[] split = entry.split("\\|");
            if (split.length != 9)
                return false;
            this.priority = Integer.parseInt(split[0]);
            this.name = split[1];
            this.label = split[2];
            this.packageName = split[3];
            this.category = split[4];
            this.description = split[5];
            this.url = split[6];
            this.version = split[7];
            this.count = Integer.parseInt(split[8]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
