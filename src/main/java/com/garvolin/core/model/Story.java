/*
 * Holds one story's state as a plain bean and moves it between Android components through a
 * Parcel, or through Java serialization. writeToParcel and the Parcel constructor must stay in
 * lockstep: each value is written and read in the same sequence. An int flag of TRUE or FALSE goes
 * ahead of the optional coins map, winners list and posts list, and the two enums are carried by
 * name. toString gives a one-line summary that skips null optional fields, dump logs a shorter
 * one, and CREATOR hands incoming parcels to the Parcel constructor.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garvolin.core.model.enums.ReadingState;
import com.garvolin.core.model.enums.StoryType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Story implements Parcelable, Serializable {
	/**
	 * Fixed so Java serialization keeps accepting streams written before a compatible change to
	 * the fields; changing it makes earlier serialized Story data fail to load.
	 */
	private static final long serialVersionUID = -7060210544600464481L;

	/**
	 * Flags and booleans travel through the parcel as these ints, and readers compare against
	 * TRUE, so any int other than 1 reads back as false.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = 0;

	private static final boolean DEBUG_VERBOSE_ERROR = true;
	private static final boolean VERBOSE_ERROR = false;
	private String id;
	private String creator;
	private String title;
	private Map<String, Integer> authorsCoins; // info about bought coins
	private List<User> authors;
	private int authorMaxCount;
	private int nextPostNr;
	private String magicWord;
	private String previousBoosterId;
	private int hoursLeft;
	private int coinsLeft;
	private String usernameOnTurn;
	private StoryType type;
	private String locale;
	private String introduction;
	private List<String> storyWinners;
	private String coverPhoto;
	private String coverPhotoTmb;
	private List<Post> posts;
	private boolean withoutIntroduction;
	private boolean unlocked;
	private long votes;
	private ReadingState readingState;
	private boolean privateStory;
	private boolean published;
	private boolean voted; // if current user voted for this story
	private String genre;

	public Story() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Integer> getAuthorsCoins() {
		return authorsCoins;
	}

	public void setAuthorsCoins(Map<String, Integer> authorsCoins) {
		this.authorsCoins = authorsCoins;
	}

	public List<User> getAuthors() {
		return authors;
	}

	public void setAuthors(List<User> authors) {
		this.authors = authors;
	}

	public int getAuthorMaxCount() {
		return authorMaxCount;
	}

	public void setAuthorMaxCount(int authorMaxCount) {
		this.authorMaxCount = authorMaxCount;
	}

	public int getNextPostNr() {
		return nextPostNr;
	}

	public void setNextPostNr(int nextPostNr) {
		this.nextPostNr = nextPostNr;
	}

	public String getMagicWord() {
		return magicWord;
	}

	public void setMagicWord(String magicWord) {
		this.magicWord = magicWord;
	}

	public String getPreviousBoosterId() {
		return previousBoosterId;
	}

	public void setPreviousBoosterId(String previousBoosterId) {
		this.previousBoosterId = previousBoosterId;
	}

	public int getHoursLeft() {
		return hoursLeft;
	}

	public void setHoursLeft(int hoursLeft) {
		this.hoursLeft = hoursLeft;
	}

	public int getCoinsLeft() {
		return coinsLeft;
	}

	public void setCoinsLeft(int coinsLeft) {
		this.coinsLeft = coinsLeft;
	}

	public String getUsernameOnTurn() {
		return usernameOnTurn;
	}

	public void setUsernameOnTurn(String usernameOnTurn) {
		this.usernameOnTurn = usernameOnTurn;
	}

	public StoryType getType() {
		return type;
	}

	public void setType(StoryType type) {
		this.type = type;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public List<String> getStoryWinners() {
		return storyWinners;
	}

	public void setStoryWinners(List<String> storyWinners) {
		this.storyWinners = storyWinners;
	}

	public String getCoverPhoto() {
		return coverPhoto;
	}

	public void setCoverPhoto(String coverPhoto) {
		this.coverPhoto = coverPhoto;
	}

	public String getCoverPhotoTmb() {
		return coverPhotoTmb;
	}

	public void setCoverPhotoTmb(String coverPhotoTmb) {
		this.coverPhotoTmb = coverPhotoTmb;
	}

	public List<Post> getPosts() {
		return posts;
	}

	public void setPosts(List<Post> posts) {
		this.posts = posts;
	}

	public boolean isWithoutIntroduction() {
		return withoutIntroduction;
	}

	public void setWithoutIntroduction(boolean withoutIntroduction) {
		this.withoutIntroduction = withoutIntroduction;
	}

	public long getVotes() {
		return votes;
	}

	public void setVotes(long votes) {
		this.votes = votes;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public ReadingState getReadingState() {
		return readingState;
	}

	public void setReadingState(ReadingState readingState) {
		this.readingState = readingState;
	}

	public boolean isPrivateStory() {
		return privateStory;
	}

	public void setPrivateStory(boolean privateStory) {
		this.privateStory = privateStory;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isVoted() {
		return voted;
	}

	public void setVoted(boolean voted) {
		this.voted = voted;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Builds a debug summary in which fields that may be null are left out when null, while
	 * numbers, booleans, type, locale and readingState are always printed. For example, a story
	 * with two posts and no genre shows "posts=2" and has no genre entry.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Story{");
		sb.append("id=");
		// Unlike creator and title, id is appended without quotes.
		sb.append(id);
		sb.append(", creator='");
		sb.append(creator).append('\'');
		sb.append(", title='");
		sb.append(title).append('\'');
		if (authorsCoins != null) {
			sb.append(", authorsCoins=");
			sb.append(authorsCoins);
		}
		if (authors != null) {
			sb.append(", authors=");
			sb.append(authors);
		}
		sb.append(", authorMaxCount=");
		sb.append(authorMaxCount);
		sb.append(", nextPostNr=");
		sb.append(nextPostNr);
		if (magicWord != null) {
			sb.append(", magicWord='");
			sb.append(magicWord).append('\'');
		}
		if (previousBoosterId != null) {
			sb.append(", previousBoosterId='");
			sb.append(previousBoosterId).append('\'');
		}
		if (usernameOnTurn != null) {
			sb.append(", usernameOnTurn='");
			sb.append(usernameOnTurn).append('\'');
		}
		sb.append(", hoursLeft=");
		sb.append(hoursLeft);
		sb.append(", coinsLeft=");
		sb.append(coinsLeft);
		sb.append(", type=");
		sb.append(type);
		sb.append(", locale='");
		sb.append(locale).append('\'');
		if (introduction != null) {
			sb.append(", introduction='");
			sb.append(introduction).append('\'');
		}
		if (storyWinners != null) {
			sb.append(", storyWinners=");
			sb.append(storyWinners);
		}
		if (coverPhoto != null) {
			sb.append(", coverPhoto='");
			sb.append(coverPhoto).append('\'');
		}
		if (coverPhotoTmb != null) {
			sb.append(", coverPhotoTmb='");
			sb.append(coverPhotoTmb).append('\'');
		}
		if (posts != null) {
			sb.append(", posts=");
			// Only the count is appended, so post contents never appear in the summary.
			sb.append(posts.size());
		}
		sb.append(", withoutIntroduction=");
		sb.append(withoutIntroduction);
		sb.append(", unlocked=");
		sb.append(unlocked);
		sb.append(", votes=");
		sb.append(votes);
		sb.append(", readingState=");
		sb.append(readingState);
		sb.append(", privateStory=");
		sb.append(privateStory);
		sb.append(", published=");
		sb.append(published);
		sb.append(", voted=");
		sb.append(voted);
		if (genre != null) {
			sb.append(", genre='");
			sb.append(genre).append('\'');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Logs at verbose level under the tag TAS-core and includes only id, title and creator, far
	 * less than toString.
	 */
	public void dump() {
		Log.v("TAS-core", "STORY: ");
		Log.v("TAS-core", "id: " + id + ", title: " + title);
		Log.v("TAS-core", ":creator: " + creator);
	}

	@Override
	public int describeContents() {
		// 0 means the written contents hold no file descriptors.
		return 0;
	}

	/**
	 * Writes every field in a fixed sequence that the Parcel constructor reads back one for one.
	 * Adding, removing or reordering a write here without the same change there shifts every later
	 * read onto the wrong value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(creator);
		dest.writeString(title);

		// A null map and an empty map both write FALSE with no payload, so either one reads back
		// as null rather than as an empty map.
		boolean areCoins = (authorsCoins != null && authorsCoins.size() > 0);
		dest.writeInt(areCoins ? TRUE : FALSE);
		if (areCoins) {
			dest.writeMap(authorsCoins);
		}

		// Written without a flag, unlike the map and the other two lists; the reader creates a new
		// list before filling it.
		dest.writeTypedList(authors);
		dest.writeInt(authorMaxCount);
		dest.writeInt(nextPostNr);
		dest.writeString(magicWord);
		dest.writeString(previousBoosterId);
		dest.writeInt(hoursLeft);
		dest.writeInt(coinsLeft);
		dest.writeString(usernameOnTurn);

		// A null type is sent as INVALID, so a name is always written for the reader to look up.
		StoryType type = this.type != null ? this.type : StoryType.INVALID;
		dest.writeString(type.name());

		dest.writeString(locale);
		dest.writeString(introduction);

		// Same flag scheme as the coins map: null or empty winners both read back as null.
		boolean areWinners = (storyWinners != null && storyWinners.size() > 0);
		dest.writeInt(areWinners ? TRUE : FALSE);

		if (areWinners) {
			dest.writeStringList(storyWinners);
		}

		dest.writeString(coverPhoto);
		dest.writeString(coverPhotoTmb);

		// writeList tags each element with its type, which is why the reader passes Post's class
		// loader; null or empty posts read back as null.
		boolean arePosts = (posts != null && posts.size() > 0);
		dest.writeInt(arePosts ? TRUE : FALSE);

		if (arePosts) {
			dest.writeList(posts);
		}

		dest.writeInt(withoutIntroduction ? TRUE : FALSE);
		dest.writeInt(unlocked ? TRUE : FALSE);
		dest.writeLong(votes);

		// A null state falls back to UNKNOWN so a name is always written.
		ReadingState readingState = this.readingState != null ? this.readingState : ReadingState.UNKNOWN;
		dest.writeString(readingState.name());

		dest.writeInt(privateStory ? TRUE : FALSE);
		dest.writeInt(published ? TRUE : FALSE);
		dest.writeInt(voted ? TRUE : FALSE);

		dest.writeString(genre);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Where a flagged container or an
	 * enum name fails to read, the exception is caught and an empty container or a fallback
	 * constant is stored instead of the failure propagating.
	 */
	@SuppressWarnings("unchecked")
	public Story(Parcel parcelIn) {
		id = parcelIn.readString();
		creator = parcelIn.readString();
		title = parcelIn.readString();

		boolean areCoins = parcelIn.readInt() == TRUE;
		// When the flag is FALSE, authorsCoins stays null.
		if (areCoins) {
			/* HashMap<> is Serializable */
			try {
				authorsCoins = parcelIn.readHashMap(Map.class.getClassLoader());
			} catch (Exception e) {
				// A failed read leaves an empty map, which differs from the FALSE case above,
				// where the field stays null.
				authorsCoins = new HashMap<String, Integer>();
			}
		}

		// A new list is created before reading, so authors is non-null once the constructor
		// finishes.
		authors = new ArrayList<User>();
		parcelIn.readTypedList(authors, User.CREATOR);
		authorMaxCount = parcelIn.readInt();
		nextPostNr = parcelIn.readInt();
		magicWord = parcelIn.readString();
		previousBoosterId = parcelIn.readString();
		hoursLeft = parcelIn.readInt();
		coinsLeft = parcelIn.readInt();
		usernameOnTurn = parcelIn.readString();

		String typeStr = parcelIn.readString();
		try {
			// valueOf throws both for a name with no matching constant and for null, and both
			// cases land on INVALID.
			type = StoryType.valueOf(typeStr);
		} catch (Exception e) {
			type = StoryType.INVALID;
		}

		locale = parcelIn.readString();
		introduction = parcelIn.readString();

		boolean areWinners = parcelIn.readInt() == TRUE;
		if (areWinners) {
			storyWinners = new ArrayList<String>();
			try {
				parcelIn.readStringList(storyWinners);
			} catch (Exception e) {
				// A failed read resets to a fresh empty list, dropping any entries already added.
				storyWinners = new ArrayList<String>();
			}
		}

		coverPhoto = parcelIn.readString();
		coverPhotoTmb = parcelIn.readString();

		boolean arePosts = parcelIn.readInt() == TRUE;
		if (arePosts) {
			posts = new ArrayList<Post>();
			try {
				// Post's class loader resolves the element classes that writeList recorded.
				parcelIn.readList(posts, Post.class.getClassLoader());
			} catch (Exception e) {
				posts = new ArrayList<Post>();
			}
		}

		withoutIntroduction = parcelIn.readInt() == TRUE;
		unlocked = parcelIn.readInt() == TRUE;
		votes = parcelIn.readLong();

		String readingStateStr = parcelIn.readString();
		try {
			// Same fallback as type: an unknown or null name becomes UNKNOWN.
			readingState = ReadingState.valueOf(readingStateStr);
		} catch (Exception e) {
			this.readingState = ReadingState.UNKNOWN;
		}

		privateStory = parcelIn.readInt() == TRUE;
		published = parcelIn.readInt() == TRUE;
		voted = parcelIn.readInt() == TRUE;

		genre = parcelIn.readString();
	}

	/**
	 * Parcel uses this to rebuild Story instances and arrays; createFromParcel only delegates to
	 * the Parcel constructor.
	 */
	public static final Creator CREATOR = new Creator() {
		public Story createFromParcel(Parcel in) {
			return new Story(in);
		}

		public Story[] newArray(int size) {
			return new Story[size];
		}
	};

}
