/*
 * Looks up a display name, in the language itself, for a language or locale code, and falls back
 * to the code itself when the table has no entry for it.
 */
package se.dradedex.util;

public class LanguageMapper {
    /**
     * Each row pairs a code with its native-language name. Codes are matched exactly, so
     * underscore and hyphen forms such as "zh_CN" and "zh-Hans" are separate keys. A code that
     * appears twice resolves to its first row.
     */
    private static final String[][] langs = {{"ab", "аҧсуа бызшәа"}, {"af", "Afrikaans"}, {"sq", "shqip"},
            {"am", "አማርኛ"}, {"ar", "العربية"}, {"hy", "Հայերեն"}, {"az", "azərbaycan"}, {"bm", "Bamanankan"},
            {"en", "English"}, {"et", "Eesti"}, {"eu", "euskera"}, {"be", "Беларуская"}, {"bg", "Български"},
            {"ca", "Català"}, {"zh", "中文"}, {"zh_CN", "简体中文"}, {"zh_TW", "繁體中文"}, {"zh-Hans", "简体中文"},
            {"zh-Hant", "繁體中文"}, {"hr", "Hrvatski"}, {"cs", "čeština"}, {"da", "Dansk"}, {"nl", "Nederlands"},
            {"et", "Eesti"}, {"ee", "Ɛʋɛ"}, {"fi", "suomi"}, {"fr", "français"}, {"fr-CA", "français canadien"},
            {"ff", "Fulfulde, Pulaar, Pular"}, {"gl", "Galego"}, {"ka", ""}, {"de", "Deutsch"}, {"el", "Ελληνικά"},
            {"ha", "Hausa"}, {"he", "עברית"}, {"hi", "हिंदी"}, {"hu", "Magyar"}, {"is", "Íslenska "},
            {"id", "Bahasa indonesia"}, {"ga", "Gaeilge"}, {"it", "italiano"}, {"ja", "日本語"}, {"kn", "ಕನ್ನಡ"},
            {"kk", "Қазақ"}, {"rw", "Kinyarwanda"}, {"ky", "Кыргыз"}, {"rn", "Kirundi"}, {"ko", "한국어"},
            {"lv", "Latviešu"}, {"lt", "Lietuviškai"}, {"luo", "Dholuo"}, {"mk", "Македонски"}, {"ms", "Bahasa melayu"},
            {"mt", "Malti"}, {"no", "Norsk"}, {"ps", " پښتو"}, {"fa", "فارسی"}, {"pl", "Polski"}, {"pt", "português"},
            {"pt_PT", "português (Portugal)"}, {"pt-BR", "português brasileiro"}, {"ro", "Română"}, {"rm", "Rumantsch"},
            {"ru", "Pycc\u0138\u0438\u0439"}, {"sr", "Српски"}, {"sh", "Srpski (latinica)"}, {"so", "Somali"}, {"es", "Español"},
            {"sk", "Slovenčina"}, {"sl", "Slovenščina"}, {"sw", "Kiswahili"}, {"sv", "svenska"}, {"te", "తెలుగు"},
            {"th", "ภาษาไทย"}, {"tr", "T\u03cbrk\u00e7e"}, {"uk", "Українська"}, {"ur", "اردو"}, {"uz", "o'zbek"},
            {"vi", "Ti\u00ea\u0301ng Vi\u00ea\u0323t"}, {"cy", "Cymraeg"}, {"wo", "Wolof"}, {"xh", "isiXhosa"}, {"yo", "Yorùbá"},
            {"zu", "isiZulu"}};

    /**
     * Scans the table from the top and returns the name in the first row whose code equals iso2.
     * The match is case-sensitive, and a null iso2 throws NullPointerException.
     */
    public static String getFullName(String iso2) {
        for (int i = 0; i < langs.length; i++) {
            if (iso2.equals(langs[i][0])) {
                return langs[i][1];
            }
        }
        // With no match, the input comes back unchanged, so "xx" returns "xx".
        return iso2;
    }
}
