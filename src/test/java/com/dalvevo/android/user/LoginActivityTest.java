package com.dalvevo.android.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dalvevo.android.R;
import com.dalvevo.android.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.initSdk();
    }

    private LoginActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("open_type", type);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void loginMenuShowsTheOptionsTheConfigEnables() {
        LoginActivity activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_facebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_google).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_quick_play).getVisibility());
    }
}
