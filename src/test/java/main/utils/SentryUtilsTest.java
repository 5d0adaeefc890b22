package main.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import main.model.JsStack;

@RunWith(RobolectricTestRunner.class)
public class SentryUtilsTest {
    private final List<SentryEvent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's manifest names the DSN; this one points at a closed local port, and the
        // before-send hook keeps every event here.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("io.sentry.dsn", "http://key@127.0.0.1:1/1");
        SentryUtils.initSentry(context);
        Sentry.getCurrentHub().getOptions().setBeforeSend((event, hint) -> {
            sent.add(event);
            return null;
        });
    }

    @After
    public void tearDown() {
        Sentry.close();
    }

    @Test
    public void javaScriptStackBecomesAnEventWithParsedFramesOrAPlainOneWhenALineDoesNotParse() {
        String stack = "Error: x\n    at foo (http://h/js/app.js:10:5)\n    at <anonymous>";
        SentryUtils.captureJavaScriptError(new JsStack().setMessage("Error: x").setStack(stack));
        SentryException exception = sent.get(0).getExceptions().get(0);
        assertEquals("JavaScript", exception.getType());
        assertEquals(2, exception.getStacktrace().getFrames().size());
        // oldest first: the throwing frame, first in the JS stack, comes last
        SentryStackFrame frame = exception.getStacktrace().getFrames().get(1);
        assertEquals("app.js", frame.getFilename());
        assertEquals("foo", frame.getFunction());
        assertEquals(Integer.valueOf(10), frame.getLineno());
        assertEquals(Integer.valueOf(5), frame.getColno());
        assertEquals(Map.of("method", "foo", "colNo", "5", "lineNo", "10"), frame.getVars());

        String bad = "Error: x\n    at foo (http://h/js/app.js:ten:5)";
        SentryUtils.captureJavaScriptError(new JsStack().setMessage("Error: x").setStack(bad));
        assertEquals("Error: x", sent.get(1).getMessage().getMessage());
        assertEquals(bad, sent.get(1).getThrowable().getMessage());
    }

    @Test
    public void parseLineSkipsLinesWithoutAtTakesABareLineAsFunctionAndAllowsNoColumns() {
        assertNull(SentryUtils.parseLine("Error: x"));
        SentryStackFrame bare = SentryUtils.parseLine("at <anonymous>");
        assertEquals("at <anonymous>", bare.getFunction());
        assertEquals("<anonymous>", bare.getFilename());
        SentryStackFrame noColumns = SentryUtils.parseLine("at Array.forEach (<anonymous>)");
        assertEquals("Array.forEach", noColumns.getFunction());
        assertNull(noColumns.getLineno());
        assertNull(noColumns.getColno());
        assertEquals(Map.of("method", "Array.forEach"), noColumns.getVars());
    }
}
