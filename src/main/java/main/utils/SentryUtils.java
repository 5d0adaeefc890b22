/*
 * Reports errors to Sentry and turns JavaScript error reports into Sentry events.
 * captureJavaScriptError first tries parseSentryEvent, which splits the JsStack stack text into
 * frames through parseSentryStackFrame and parseLine and wraps them in one exception of type
 * JavaScript. If any step throws, it falls back to simpleSentryEvent, which keeps the raw stack
 * only as a RuntimeException message. The other methods pass straight to Sentry's static API;
 * initSentry starts the Android SDK.
 */
package main.utils;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.model.JsStack;

public class SentryUtils {

    /**
     * Exception type given to parsed JavaScript errors, to set them apart from Java exceptions.
     */
    public static final String JAVASCRIPT = "JavaScript";

    public static final String AT = "at ";
    public static final String BRACKET_LEFT = "(";
    public static final String BRACKET_RIGHT = ")";
    public static final String COLON = ":";
    public static final String NEW_LINE = "\n";

    public static final String PATH_SEPARATOR = "/";
    public static final String ANONYMOUS = "<anonymous>";

    /**
     * Keys of the per-frame vars map that parseLine fills.
     */
    public static final String METHOD = "method";
    public static final String COL_NO = "colNo";
    public static final String LINE_NO = "lineNo";

    /**
     * 初始化 SENTRY
     *
     * @param context Context
     */
    public static void initSentry(Context context) {
        SentryAndroid.init(context);
    }

    /**
     * 发送 event
     *
     * @param event SentryEvent
     */
    public static void captureEvent(SentryEvent event) {
        Sentry.captureEvent(event);
    }

    /**
     * 发送异常
     *
     * @param throwable 异常
     */
    public static void captureException(Throwable throwable) {
        Sentry.captureException(throwable);
    }

    /**
     * 发送远程日志
     *
     * @param error message
     */
    public static void captureMessage(String error) {
        Sentry.captureMessage(error);
    }

    /**
     * 发送 js 异常信息
     *
     * @param jsStack JsStack
     */
    public static void captureJavaScriptError(JsStack jsStack) {
        SentryEvent event;
        try {
            event = parseSentryEvent(jsStack);
        } catch (Exception e) {
            // Any exception from parsing lands here, such as a non-numeric line or column number
            // reaching Integer.parseInt, so an event is still sent.
            event = simpleSentryEvent(jsStack);
        }
        captureEvent(event);
    }

    /**
     * 解析 js 异常，创建带栈帧的 SentryEvent
     *
     * @param jsStack JsStack
     * @return SentryEvent
     */
    public static SentryEvent parseSentryEvent(JsStack jsStack) {
        // 创建 message
        Message message = new Message();
        message.setMessage(jsStack.getMessage());

        // 解析栈帧，创建 stacktrace
        SentryStackTrace sentryStackTrace = new SentryStackTrace();
        sentryStackTrace.setFrames(parseSentryStackFrame(jsStack));

        // 创建 exception
        SentryException exception = new SentryException();
        List<SentryException> exceptions = new ArrayList<>();
        exceptions.add(exception);
        exception.setValue(jsStack.getMessage());
        exception.setType(JAVASCRIPT);
        // This is the id of the Java thread running this method, not of the script's thread.
        exception.setThreadId(Thread.currentThread().getId());
        exception.setStacktrace(sentryStackTrace);

        // 创建 event
        SentryEvent event = new SentryEvent();
        event.setMessage(message);
        event.setLevel(SentryLevel.ERROR);
        event.setDist("vietnam");
        // Logger and message both hold the error message, and the transaction holds the whole raw
        // stack text; simpleSentryEvent sets the same three fields.
        event.setLogger(jsStack.getMessage());
        event.setTransaction(jsStack.getStack());
        event.setExceptions(exceptions);
        return event;
    }

    /**
     * 解析简单异常
     *
     * @param jsStack JsStack
     * @return SentryEvent
     */
    public static SentryEvent simpleSentryEvent(JsStack jsStack) {
        // 创建 message
        Message message = new Message();
        message.setMessage(jsStack.getMessage());

        // 创建 event
        SentryEvent event = new SentryEvent();
        event.setMessage(message);
        event.setLevel(SentryLevel.ERROR);
        event.setDist("vietnam");
        event.setLogger(jsStack.getMessage());
        event.setTransaction(jsStack.getStack());
        // This RuntimeException's own stack points here; the script stack survives only as its
        // message text.
        event.setThrowable(new RuntimeException(jsStack.getStack()));
        return event;
    }

    /**
     * 解析栈帧
     *
     * @param jsStack JsStack
     * @return List<SentryStackFrame>
     */
    public static List<SentryStackFrame> parseSentryStackFrame(JsStack jsStack) {
        List<SentryStackFrame> frames = new ArrayList<>();
        // Lines without "at " give no frame, so a leading message line is skipped. The stack lists
        // the innermost call first; frames are kept oldest first, as the event expects.
        for (String line : jsStack.getStack().split(NEW_LINE)) {
            SentryStackFrame frame = parseLine(line.trim());
            if (frame != null) {
                frames.add(0, frame);
            }
        }
        return frames;
    }

    /**
     * 解析栈帧行
     *
     * @param line String
     * @return SentryStackFrame
     */
    public static SentryStackFrame parseLine(String line) {
        SentryStackFrame frame = new SentryStackFrame();
        String filename = ANONYMOUS;
        String function = null;
        String absPath = "";
        Integer lineno = null;
        Integer colno = null;

        int at = line.indexOf(AT);
        if (at < 0) {
            return null;
        }

        // Everything after the first "at " becomes the frame's context line.
        String contextLine = line.substring(at + 3);
        int bracketLeft = contextLine.indexOf(BRACKET_LEFT);
        if (bracketLeft >= 0) {
            // Trimmed: stack lines put a space between the function and its parenthesis.
            function = contextLine.substring(0, bracketLeft).trim();
            int bracketRight = contextLine.indexOf(BRACKET_RIGHT);
            if (bracketRight > 0) {
                absPath = contextLine.substring(bracketLeft + 1, bracketRight);
            }
            // 路径末尾依次为 行号:列号
            int colon = absPath.lastIndexOf(COLON);
            if (colon >= 0) {
                // With a single colon, only the column number is set and the line number stays
                // null.
                colno = Integer.parseInt(absPath.substring(colon + 1));
                absPath = absPath.substring(0, colon);

                colon = absPath.lastIndexOf(COLON);
                if (colon >= 0) {
                    lineno = Integer.parseInt(absPath.substring(colon + 1));
                    absPath = absPath.substring(0, colon);
                }
            }
            int separator = absPath.lastIndexOf(PATH_SEPARATOR);
            // Without a slash the filename stays "<anonymous>".
            if (separator >= 0) {
                filename = absPath.substring(separator + 1);
            }
        } else {
            // Without a parenthesis, as in "at game.js:10:25", the whole trimmed line, "at "
            // included, becomes the function, while path stays empty and line and column stay
            // null.
            function = line;
        }
        frame.setFilename(filename);
        frame.setFunction(function);
        frame.setColno(colno);
        frame.setLineno(lineno);
        frame.setAbsPath(absPath);
        frame.setContextLine(contextLine);

        Map<String, String> vars = new HashMap<>();
        // An anonymous function name is left out of vars, and missing numbers are omitted rather
        // than stored as null.
        if (!ANONYMOUS.equals(function)) {
            vars.put(METHOD, function);
        }
        if (colno != null) {
            vars.put(COL_NO, String.valueOf(colno));
        }
        if (lineno != null) {
            vars.put(LINE_NO, String.valueOf(lineno));
        }
        frame.setVars(vars);
        return frame;
    }
}
