package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void signedOutShowsTutorialSignedInWithClubShowsFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());

        AppHost.signIn("Ann");
        AppHost.createClub("Chess");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClubPostsActivity feed = AppHost.tab(main, ClubPostsActivity.class);
        AppHost.settle();
        assertEquals("Chess", ((android.widget.TextView) feed.findViewById(R.id.tvClubName)).getText().toString());
    }
}
