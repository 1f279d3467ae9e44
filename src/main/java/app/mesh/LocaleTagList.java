/*
 * Value wrapper around a platform LocaleList built from comma-separated language tags. Equality,
 * hashing and printing are all delegated to the wrapped list.
 */
package app.mesh;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleTagList {
    public static final LocaleTagList EMPTY;
    public final LocaleListWrapper list;

    public LocaleTagList(LocaleListWrapper localeListWrapper) {
        this.list = localeListWrapper;
    }

    // Parses a comma-separated list of BCP 47 language tags.
    public static LocaleTagList fromTags(String tags) {
        // Null or empty input returns the shared EMPTY instance instead of building a new list.
        if (tags == null || tags.isEmpty()) {
            return EMPTY;
        }
        // A limit of -1 keeps trailing empty pieces, so "en,fr," yields three entries. Repeated
        // tags such as "en,en" make the LocaleList constructor throw an IllegalArgumentException.
        String[] split = tags.split(",", -1);
        int length = split.length;
        Locale[] localeArr = new Locale[length];
        for (int i = 0; i < length; i++) {
            int i2 = LocaleDefaults.value;
            localeArr[i] = Locale.forLanguageTag(split[i]);
        }
        return new LocaleTagList(new LocaleListWrapper(new LocaleList(localeArr)));
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof LocaleTagList) {
            return this.list.equals(((LocaleTagList) obj).list);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.list.locales.hashCode();
    }

    @Override
    public final String toString() {
        return this.list.locales.toString();
    }

    static {
        // EMPTY is created during class initialization, so it already exists before fromTags can
        // return it.
        EMPTY = new LocaleTagList(new LocaleListWrapper(new LocaleList(new Locale[0])));
    }
}
