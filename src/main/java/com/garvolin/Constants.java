/*
 * Compile-time constants shared across the app: build switches, the temp folder name, image
 * request codes and sizes, text length limits, external links, cache file names, and paging and
 * story limits. Because they are static final primitives and strings, the compiler inlines them
 * into callers, so changing a value means recompiling every class that uses it.
 */
package com.garvolin;

public class Constants {

    // Debug Constants
    //TODO: Cambiar estas constantes para el RELEASE
    public static final boolean PRODUCTION_MODE = true;
    /**
     * The public flags are literals rather than derived from the private *_INTERNAL ones, so
     * editing only a private flag does not change what callers read.
     */
    private static final boolean ENABLE_ANALYTICS_INTERNAL = true;
    public static final boolean ENABLE_ANALYTICS = true;
    private static final boolean READ_LOCKED_STORIES_INTERNAL = false;
    public static final boolean READ_LOCKED_STORIES = false;

    //Debug tag
    public static final String TAG = "GarvoLin";

    //Constants for Camera and Image
    public static final String TEMP_FOLDER = "temp";
    /**
     * The prefix starts with a separator so it can be appended straight onto a directory path,
     * e.g. getTempDir() + "/temp_" + name + ".jpeg".
     */
    public static final String TEMP_IMAGE_PREFIX = "/temp_";
    public static final String TEMP_IMAGE_EXTENSION = ".jpeg";
    public static final String TEMP_BITMAP = "tempImage.jpg";

    //Constants for Photo update time
    public static final String PREF_LAST_PICTURE_UPDATE_MILLIS = "PREF_LAST_PICTURE_UPDATE_MILLIS";

    //Constants for crop image
    public static final int REQUEST_CAMERA = 1;
    /**
     * The two request codes differ (1 and 2) so a result handler can tell camera results from file
     * selection.
     */
    public static final int REQUEST_SELECT_FILE = 2;
    /**
     * Profile images are square, 1000 by 1000, while covers are 800 wide by 1000 tall, a 4:5
     * ratio.
     */
    public static final int HEIGHT_PROFILE_IMAGE = 1000;
    public static final int WIDTH_PROFILE_IMAGE = 1000;
    public static final int WIDTH_COVER_IMAGE = 800;
    public static final int HEIGHT_COVER_IMAGE = 1000;

    //User preferences
    public static final String PREFERENCES_USER_PICTURE = "PREFERENCES_USER_PICTURE";


    // *********** Components Sizes **************
    public static final int MAX_CHARS_TITLE = 22;
    public static final int MAX_CHARS_MAGIC_WORD = 16;
    /**
     * The extended post limit allows 40 more characters than the normal 260.
     */
    public static final int MAX_CHARS_POST = 260;
    public static final int MAX_CHARS_POST_EXTENDED = 300;

    // *****************************************
    // ********** URLs and Paths ***************
    // *****************************************

    public static final String PATH_LANGUAGES = "Lang";

    //RATE ME URL
    public static final String RATE_ME_URL = "https://play.google.com/store/apps/details?id=com.garvolin";

    //URL CONSTANTS
    public static final String BLOG_URL = "http://blog.app-site.example";
    public static final String INSTAGRAM_URL = "https://www.instagram.com/exampleapp";
    public static final String TWITTER_URL = "https://twitter.com/ExampleApp";

    public static final String EMAIL_SUPPORT = "hello@app-site.example";

    public static final String TERMS_URL = "https://app-site.example/terms-and-services";
    public static final String PRIVACY_URL = "https://app-site.example/privacy-policy";

    //Bookshelf configuration
    public static final int BOOKSHELF_FRIENDS_COUNT = 8;
    public static final int BOOKSHELF_FRIENDS_STORIES_COUNT = 6;
    public static final int BOOKSHELF_POPULAR_STORIES_COUNT = 6;


    //Other URLs
    public static final String APP_URL = "app-site.example/download";

    /**
     * Like TEMP_IMAGE_PREFIX, these names start with a slash for direct concatenation onto a
     * directory; cover file names are built as prefix, something in between, then extension.
     */
    public static final String PROFILE_PHOTO_CACHE_FILE = "/profilePhoto.jpg";
    public static final String COVER_PHOTO_CACHE_FILE_PREFIX = "/coverPhoto";
    public static final String COVER_PHOTO_CACHE_FILE_EXTENSION = ".jpg";

    //Periodicity in milliseconds to auto reload chat messages
    public static final long TIME_AUTOMATIC_RELOAD_CHAT_MESSAGES = 30000;

    //Constants story configuration
    public static final int MAX_POSTS_IN_STORY_SIMPLE = 28;
    public static final int MAX_USERS_IN_RANDOM_STORY = 3;

    //Other Constants
    public static final int MAX_CURRENT_STORIES = 5;

    public static final int MAX_FACEBOOK_FRIENDS_TO_INVITE = 50;
    public static final int MIN_PASSWORD_LENGTH = 6;

    public static final int USERNAME_MAX_LENGTH = 20;
    public static final int USERNAME_MIN_LENGTH = 3;

    public static final int PAGING_PRELOADING_SIZE = 9;

    /**
     * The constant's name and its string value differ; the string value is what a lookup actually
     * uses.
     */
    public static final String PARAMETER_NAME_MAX_STORY_COUNT = "PARAMETER_MAX_COUNT_STORIES";



}
