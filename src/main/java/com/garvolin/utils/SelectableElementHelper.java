/*
 * Holds app-wide lists of genres and languages in a singleton that initialize creates from the
 * App, and fills them on a background thread when loadLists is called with list ids. Genres come
 * from BackendManager as an id-to-name map, kept both as that map and as a list of pairs sorted by
 * name. Languages start with ten entries built from app resources, then add each backend language
 * not already present, with the device's current language moved to the front. The getters turn
 * these into SelectableElement lists for the UI and give empty or null results until the matching
 * list has loaded.
 */
package com.garvolin.utils;

import android.support.v4.util.Pair;

import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Language;
import com.garvolin.core.model.SelectableElement;
import com.garvolin.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Helper class which should be loaded at the start of the application.
 * It holds some lists like languages or genres statically.
 *
 */
public class SelectableElementHelper {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    // id of the popular stories entry in the genre list of the bookshelf
    public static final String GENRE_FILTER_POPULAR = "POPULAR_";
    /**
     * Ids passed to loadLists; LIST_GENRES and LIST_GENRES_BOOKSHELF both trigger the same genre
     * load.
     */
    public static final int LIST_GENRES = 1;
    public static final int LIST_GENRES_BOOKSHELF = 2;
    public static final int LIST_LANGUAGES = 3;
    public static final int LIST_THEMES = 4;

    private App app;
    /**
     * Set once by initialize; until then getInstance returns null and loadLists throws a
     * NullPointerException.
     */
    private static SelectableElementHelper instance;

    private List<Language> languages;
    /**
     * Index of languages by ISO code; the backend variant of addLanguage uses it to skip codes
     * already added.
     */
    private Map<String, Language> mapLanguages;
    /**
     * Codes of the built-in entries only, which back isOriginalLanguage.
     */
    private Set<String> setOriginalLanguages;
    private Map<String, String> genres;
    List<Pair<String, String>> listGenres;

    List<SelectableElement> selectableLanguages;

    /**
     * Orders genre pairs by display name with String.compareTo, which is case-sensitive, so
     * "Zombie" sorts before "action".
     */
    private Comparator<? super Pair<String, String>> comparator = new Comparator<Pair<String, String>>() {
        @Override
        public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
            return lhs.second.compareTo(rhs.second);
        }
    };

    private SelectableElementHelper(App app) {
        this.app = app;
    }

    public static SelectableElementHelper getInstance() {
        return instance;
    }

    private void _loadGenres() {
        // Fetches only while nothing usable is held; a null result from the backend leaves genres
        // null and listGenres unchanged, so the next load tries again.
        if (genres == null || genres.size() == 0) {
            BackendManager.checkTokenValidationIfNecessary();
            genres = BackendManager.findGenres();
            if (genres != null) {
                listGenres = new ArrayList<Pair<String, String>>();
                for (Map.Entry<String, String> entry : genres.entrySet()) {
                    listGenres.add(new Pair<String, String>(entry.getKey(), entry.getValue()));
                }
                Collections.sort(listGenres, comparator);
            }
        }
    }

    private void _loadLanguages() {
        // The ten built-in entries make the list non-empty, so after the first load later calls
        // never reach the backend again.
        if (languages == null || languages.size() == 0) {
            languages = new ArrayList<Language>();
            mapLanguages = new HashMap<String, Language>();
            setOriginalLanguages = new HashSet<String>();

            String currentLanguage = CoreUtils.getCurrentLanguage();
            addLanguage(R.string.settings_language_de, R.drawable.flag_de, "de", currentLanguage);
            addLanguage(R.string.settings_language_en, R.drawable.flag_uk, "en", currentLanguage);
            addLanguage(R.string.settings_language_es, R.drawable.flag_es, "es", currentLanguage);
            addLanguage(R.string.settings_language_fr, R.drawable.flag_fr, "fr", currentLanguage);
            addLanguage(R.string.settings_language_it, R.drawable.flag_it, "it", currentLanguage);
            addLanguage(R.string.settings_language_pt, R.drawable.flag_br, "pt", currentLanguage);
            addLanguage(R.string.settings_language_tr, R.drawable.flag_tr, "tr", currentLanguage);
            addLanguage(R.string.settings_language_ru, R.drawable.flag_ru, "ru", currentLanguage);
            addLanguage(R.string.settings_language_hi, R.drawable.flag_hi, "hi", currentLanguage);
            addLanguage(R.string.settings_language_cn, R.drawable.flag_cn, "zh", currentLanguage);
            List<Language> listLanguages = BackendManager.getLanguages();
            if (listLanguages != null) {
                for (Language element : listLanguages) {
                    String isocode = element.getLocale();
                    // Backend entries are named in their own language, so code "nl" shows as
                    // "Nederlands", and they get no flag URL.
                    Locale locale = new Locale(isocode);
                    String language = locale.getDisplayLanguage(locale);
                    addLanguage(element.getLocale(), language, null, currentLanguage);
                }
            }
        }
    }

    private void addLanguage(String isocode, String language, String url, String currentLanguage) {
        // Skips backend codes already present, whether built-in or added earlier in the loop.
        if (!mapLanguages.containsKey(isocode)) {
            Language element = new Language();
            element.setLanguageName(language);
            element.setLocale(isocode);
            if (currentLanguage.equals(isocode)) {
                // if the current language is part of the languages, put it at the first place
                languages.add(0, element);
            } else {
                languages.add(element);
            }
            mapLanguages.put(isocode, element);
        }
    }

    /**
     * Built-in variant: adds the entry without a duplicate check and records the code as original.
     * Example: with current language "fr", de, en and es are appended, then fr is inserted at
     * index 0, giving fr, de, en, es, it and so on.
     */
    private void addLanguage(int languageResId, int flagResId, String isocode, String currentLanguage) {
        Language element = new Language(languageResId, flagResId, isocode);
        if (currentLanguage.equals(isocode)) {
                // if the current language is part of the languages, put it at the first place
            languages.add(0, element);
        } else {
            languages.add(element);
        }
        mapLanguages.put(isocode, element);
        setOriginalLanguages.add(isocode);
    }

    /**
     * Callback for loadLists; onLoadCompleted runs on the executor's worker thread, not on the
     * caller's thread, after every requested id has been processed.
     */
    public interface Listener {
        void onLoadCompleted();
    }

    /**
     * Initializes the Helper, call on every application launch.
     */
    public static void initialize(App app) {
        // Repeated calls keep the first instance and its App.
        if (instance == null) {
            instance = new SelectableElementHelper(app);
        }
    }

    public static void loadLists(final SelectableElementHelper.Listener listener, final int... idLists)  {
        instance._loadLists(listener, idLists);
    }

    private void _loadLists(final SelectableElementHelper.Listener listener, final int... idLists) {
        // With no ids nothing runs, and the listener is never called.
        if (idLists != null && idLists.length > 0) {
            // Each call creates a new single-thread executor, so separate calls can load at the
            // same time, while the ids within one call load in order.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < idLists.length; i++) {
                        switch (idLists[i]) {
                            case LIST_GENRES:
                                _loadGenres();
                                break;
                            case LIST_GENRES_BOOKSHELF:
                                _loadGenres();
                                break;
                            case LIST_LANGUAGES:
                                _loadLanguages();
                            case LIST_THEMES:
                                _loadThemes();
                                break;
                        }
                    }
                    if (listener != null) {
                        listener.onLoadCompleted();
                    }
                }
            });
        }
    }

    private void _loadThemes() {

    }

    private static List<Pair<String, String>> getGenresAsPairsList() {
        return instance.listGenres;
    }

    /**
     * Returns new SelectableElement copies in sorted name order, or an empty list before genres
     * are loaded.
     */
    public List<SelectableElement> getGenres() {
        List<Pair<String, String>> listGenres = getGenresAsPairsList();
        List<SelectableElement> selElements = new ArrayList<SelectableElement>();
        if (listGenres != null) {
            for (int i = 0; i < listGenres.size(); i++) {
                Pair<String, String> element = listGenres.get(i);
                SelectableElement selElement = new SelectableElement();
                selElement.setId(element.first);
                selElement.setText(element.second);
                selElements.add(selElement);
            }
        }
        return selElements;
    }

    public List<SelectableElement> getGenresForBookshelf() {
        List<Pair<String, String>> listGenres = getGenresAsPairsList();
        List<SelectableElement> selElements = new ArrayList<SelectableElement>();
        if (listGenres != null) {
            // The popular-stories entry goes first, but only once genres exist; before that the
            // result is empty, without even this entry.
            SelectableElement element = new SelectableElement();
            element.setId(GENRE_FILTER_POPULAR);
            element.setText(app.getString(R.string.popular_stories));
            selElements.add(0, element);
            for (int i = 0; i < listGenres.size(); i++) {
                Pair<String, String> pairElement = listGenres.get(i);
                SelectableElement selElement = new SelectableElement();
                selElement.setId(pairElement.first);
                selElement.setText(pairElement.second);
                selElements.add(selElement);
            }
        }
        return selElements;
    }

    public String getGenreName(String id) {
        // Returns null for every id, the popular one included, until genres are loaded; the
        // popular id then maps to its localized label instead of a map lookup.
        if (id == null || genres == null) return null;
        if (id.equals(GENRE_FILTER_POPULAR)) {
            return app.getString(R.string.popular_stories);
        }
        return genres.get(id);
    }

    public boolean hasGenres() {
        // True once the backend has returned a map, even an empty one.
        return genres != null;
    }

    public Language getLanguage(String isoCode) {
        // Requires languages to be loaded, since mapLanguages is null until then.
        return mapLanguages.get(isoCode);
    }

    public boolean isOriginalLanguage(String isoCode) {
        return setOriginalLanguages.contains(isoCode);
    }

    public List<SelectableElement> getLanguagesAsSelectableElements() {
        // Built on the first call and reused after that, so it reflects the languages held at that
        // moment; resource-backed entries get their name through the App, and backend ones use the
        // stored name.
        if (selectableLanguages == null) {
            selectableLanguages = new ArrayList<SelectableElement>();
            if (languages != null) {
                for (int i = 0; i < languages.size(); i++) {
                    Language language = languages.get(i);
                    final SelectableElement element = new SelectableElement();
                    element.setId(language.getLocale());
                    final String languageName = language.isFromApk() ? app.getString(language.getLanguageRes())
                            : language.getLanguageName();
                    element.setText(languageName);
                    element.setImageResourceId(language.getFlagResId());
                    element.setImageUrl(language.getFlag());
                    selectableLanguages.add(element);
                }
            }
        }
        return selectableLanguages;
    }
}
