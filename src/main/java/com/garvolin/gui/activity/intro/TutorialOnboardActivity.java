/*
 * Presents a tutorial story from the intent in two RecyclerViews so the user can tap it to start
 * composing. An intent flag picks the read or write layout and is passed on when the story is
 * clicked. The first list shows the story once with a click listener and cannot scroll; the second
 * shows it twice with no story listener. Each list has its own photo loaders, which are started in
 * onStart, stopped in onStop and destroyed in onDestroy. On first creation a message and an
 * overlay fade in, and back opens a skip-tutorial dialog.
 */
package com.garvolin.gui.activity.intro;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;

import com.garvolin.R;
import com.garvolin.core.model.Story;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.adapter.AdapterUtils;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.dialogs.CustomDialogsFactory;

import java.util.ArrayList;
import java.util.List;

public class TutorialOnboardActivity extends BaseActivity{

    /**
     * Key of the Parcelable Story extra that fills both lists.
     */
    public static final String EXTRA_TUTORIAL_STORY = "EXTRA_TUTORIAL_STORY";
    /**
     * Key of a boolean extra: true selects the read layout, while false or a missing extra selects
     * the write layout. The value is also forwarded when the story is clicked.
     */
    public static final String EXTRA_IS_STORY_TO_READ = "EXTRA_IS_STORY_TO_READ";
    /**
     * Saved-state key. When it is present and true, the fade-in has already played and is not
     * replayed after the activity is recreated.
     */
    private static final String EXTRA_ANIMATED = "EXTRA_ANIMATED";

    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private GeneralAdapter adapter;
    private GeneralAdapter.StoryListener storyListener;

    private CoverPhotoAsyncLoader coverPhotoAsyncLoader2;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader2;
    private GeneralAdapter adapter2;
    private AdapterUtils.StoryViewT2Holder holder;

    private Story story;
    private List<Story> stories;
    private List<Story> stories2;

    private ScrollView customDialogContainer;
    /**
     * True from the end of animateView until either view's listener reports that its animation
     * ended or was cancelled.
     */
    private boolean animating;
    private boolean isStoryToRead;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        isStoryToRead = i.getBooleanExtra(EXTRA_IS_STORY_TO_READ, false);
        setContentView(isStoryToRead ? R.layout.activity_tutorial_onboard_read : R.layout.activity_tutorial_onboard_write);
        checkActionBarT2();

        RecyclerView rvStory = (RecyclerView)findViewById(R.id.rvTutorial);
        RecyclerView rvStory2 = (RecyclerView)findViewById(R.id.rvTutorial2);

        // Used only by the first list. Trophies, dots and author checks are all off, and report,
        // long-click and create actions do nothing, so a tap is the only action.
        storyListener = new GeneralAdapter.StoryListener(){
            @Override
            public boolean canShowTrophy(){ return false; }

            @Override
            public void onReportStory(Story s){}

            @Override
            public boolean canShowDots(){ return false; }

            @Override
            public boolean canCheckCurrentAuthor(){ return false; }

            @Override
            public void onStoryClicked(Story story){
                NavigationUtil.toComposeStoryForTutorial(TutorialOnboardActivity.this, story, isStoryToRead);
                // Set once navigation has started, so onSaveInstanceState leaves EXTRA_ANIMATED
                // unset and the fade-in plays again if this screen is recreated.
                navigatingToOtherScreen = true;
            }

            @Override
            public void onStoryLongClicked(Story s){}

            @Override
            public void onClickCreateNewStory(){}

            @Override
            public void onShowingStory(int pos){}
        };

        // A one-column grid that refuses vertical scrolling, so the first list stays fixed; with a
        // span count of 1, each span size of 1 fills a whole row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1){
            @Override
            public boolean canScrollVertically(){ return false; }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position){
                return 1;
            }
        });
        rvStory.setLayoutManager(layoutManager);
        adapter = new GeneralAdapter(this);
        rvStory.setAdapter(adapter);

        adapter2 = new GeneralAdapter(this);
        rvStory2.setAdapter(adapter2);

        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 1);
        layoutManager2.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position){
                return 1;
            }
        });
        rvStory2.setLayoutManager(layoutManager2);

        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();

        profilePhotoAsyncLoader2 = new ProfilePhotoAsyncLoader();
        coverPhotoAsyncLoader2 = new CoverPhotoAsyncLoader();

        // The same Story instance goes once into the first list and twice into the second. The
        // lists reach the adapters only in updateStory, which runs from reloadScreen.
        story = getIntent().getParcelableExtra(EXTRA_TUTORIAL_STORY);
        stories = new ArrayList<>();
        stories.add(story);

        stories2 = new ArrayList<>();
        stories2.add(story);
        stories2.add(story);

        customDialogContainer = (ScrollView)findViewById(R.id.dialogContainer);

        boolean animated = false;
        // Without saved state this yields true (!false). With saved state it is the inverse of
        // EXTRA_ANIMATED: a bundle saved with the flag gives false and skips the fade, and one
        // saved without it gives true.
        animated = savedInstanceState != null ? !savedInstanceState.getBoolean(EXTRA_ANIMATED, false) : !animated;
        if(animated){
            final View tvMessage = findViewById(R.id.tvMessage);
            final View viewOverlay1 = findViewById(R.id.viewOverlay1);

            animateView(tvMessage);
            animateView(viewOverlay1);
        }
    }

    private void animateView(final View v){
        v.setVisibility(View.VISIBLE);
        // Alpha starts at 0, so the view fades from invisible to fully opaque over 2000 ms.
        v.setAlpha(0.0f);
        v.animate().alpha(1.0f).setDuration(2000)
                .setListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationEnd(Animator animation){
                        animating = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation){
                    }

                    @Override
                    public void onAnimationCancel(Animator animation){
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation){
                    }
                });

        // Set after the animation is requested; the listener clears it when the fade ends or is
        // cancelled.
        animating = true;
    }

    private void updateStory(){
        adapter.setOnlyStories(stories);
        adapter2.setOnlyStories(stories2);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Loaders are started before they are handed to the adapter, and onStop stops them before
        // it unsets the listeners.
        profilePhotoAsyncLoader.onStart(this);
        coverPhotoAsyncLoader.onStart(this);
        adapter.setListener(this, storyListener, null, coverPhotoAsyncLoader, profilePhotoAsyncLoader);

        profilePhotoAsyncLoader2.onStart(this);
        coverPhotoAsyncLoader2.onStart(this);
        // The second adapter gets no story listener, only its own pair of loaders.
        adapter2.setListener(this, null, null, coverPhotoAsyncLoader2, profilePhotoAsyncLoader2);
    }

    @Override
    protected void onStop(){
        profilePhotoAsyncLoader.onStop();
        coverPhotoAsyncLoader.onStop();
        adapter.unsetListener();

        profilePhotoAsyncLoader2.onStop();
        coverPhotoAsyncLoader2.onStop();
        adapter2.unsetListener();

        super.onStop();
    }

    @Override
    protected void onDestroy(){
        profilePhotoAsyncLoader.destroy();
        coverPhotoAsyncLoader.destroy();

        profilePhotoAsyncLoader2.destroy();
        coverPhotoAsyncLoader2.destroy();

        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void reloadScreen(){
        super.reloadScreen();
        updateStory();
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is never called, so back shows the skip-tutorial dialog inside
        // dialogContainer instead of closing the screen.
        CustomDialogsFactory.showSkipTutorialDialog(TutorialOnboardActivity.this, customDialogContainer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // The flag is written only when the activity is not leaving for another screen, such as on
        // a configuration change, so the fade is not replayed. After a story tap it stays unset.
        if(!navigatingToOtherScreen){
            outState.putBoolean(EXTRA_ANIMATED, true);
        }
        super.onSaveInstanceState(outState);
    }
}
