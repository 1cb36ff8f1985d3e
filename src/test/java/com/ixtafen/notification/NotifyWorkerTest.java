/*
 * Runs NotifyWorker directly under Robolectric and checks what it posts through the shadow
 * NotificationManager. Before each test, setUp starts the androidx Startup provider and then
 * IxtafenCore, in that order. work() builds WorkerParameters around an executor that runs each
 * task on the calling thread, then calls doWork() itself, and the tests read the manager as soon
 * as it returns. The foreground test drives a real activity so that the worker sees the process in
 * front.
 */
package com.ixtafen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ixtafen.lib.core.IxtafenCore;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs the androidx Startup provider as an app start would, so the initializers it brings
        // up exist before IxtafenCore.init and before any worker runs.
        Robolectric.setupContentProvider(InitializationProvider.class);
        IxtafenCore.init(app);
    }

    private ShadowNotificationManager manager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void work(Data data) {
        Executor direct = Runnable::run;
        // The input data, no tags, run attempt 1, and the direct executor as both the background
        // executor and the task executor; the two nulls are the progress and foreground updaters,
        // which are left unset here.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        new NotifyWorker(app, params).doWork();
    }

    @Test
    public void postsTheNotificationWithTitleBodyAndExtras() {
        // "level" is not one of the notification keys, so it arrives in notification.extras; the
        // body key only becomes the content text and is absent from extras.
        work(new Data.Builder().putInt("KEY_NOTIFICATION_ID", 7).putString("KEY_NOTIFICATION_TITLE", "Title")
                .putString("KEY_NOTIFICATION_BODY", "Body").putString("level", "3").build());
        Notification notification = manager().getNotification(7);
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Body", shadowOf(notification).getContentText());
        assertEquals("3", notification.extras.getString("level"));
        assertNull(notification.extras.getString("KEY_NOTIFICATION_BODY"));
    }

    @Test
    public void inTheForegroundPostsOnlyWhenForced() {
        // setup() takes the activity through create, start and resume, so the process is in the
        // foreground: id 1 without the flag posts nothing, and id 2 with KEY_SHOW_IN_FOREGROUND
        // posts exactly one.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        work(new Data.Builder().putInt("KEY_NOTIFICATION_ID", 1).putString("KEY_NOTIFICATION_BODY", "Body").build());
        assertEquals(0, manager().size());
        work(new Data.Builder().putInt("KEY_NOTIFICATION_ID", 2).putString("KEY_NOTIFICATION_BODY", "Body")
                .putBoolean("KEY_SHOW_IN_FOREGROUND", true).build());
        assertEquals(1, manager().size());
        // the process leaves the foreground again (ProcessLifecycleOwner lives on across tests)
        activity.pause().stop();
        // Advancing the main looper a second lets the delayed lifecycle dispatch run, so the next
        // test does not start in the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
