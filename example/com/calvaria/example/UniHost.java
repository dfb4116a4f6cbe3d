package com.calvaria.example;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * uni-app's part of the example: creates a module with its instance, calls its @UniJSMethod
 * methods by name as a page does (on the UI thread when the annotation asks for it), and prints
 * every reply as JSON.
 */
public class UniHost {
    private final Context context;
    private final PrintStream out;
    private final List<String> replies = new ArrayList<>();

    public UniHost(Context context, PrintStream out) {
        this.context = context;
        this.out = out;
    }

    public <T extends UniModule> T create(Class<T> moduleClass) throws Exception {
        T module = moduleClass.getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new UniSDKInstance(context);
        return module;
    }

    /** Calls module.method(args..., callback); each reply is printed as "<Module>.<method> -> <json>". */
    public void call(UniModule module, String method, Object... args) throws Exception {
        String label = module.getClass().getSimpleName() + "." + method;
        UniJSCallback callback = data -> {
            String json = JSON.toJSONString(data);
            // Printed before the waiter wakes, so that the page's next call prints after this reply.
            synchronized (replies) {
                out.println(label + " -> " + json);
                replies.add(json);
                replies.notifyAll();
            }
        };
        Object[] callArgs = Arrays.copyOf(args, args.length + 1);
        callArgs[args.length] = callback;
        for (Method m : module.getClass().getMethods()) {
            UniJSMethod js = m.getAnnotation(UniJSMethod.class);
            if (js != null && m.getName().equals(method) && m.getParameterCount() == callArgs.length) {
                if (js.uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException(label + " must be called on the UI thread");
                }
                m.invoke(module, callArgs);
                return;
            }
        }
        throw new NoSuchMethodException(label);
    }

    /** Waits until count replies in all have arrived, running the UI thread's queue meanwhile. */
    public List<String> awaitReplies(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                if (replies.size() >= count || System.currentTimeMillis() >= end) {
                    return new ArrayList<>(replies);
                }
                replies.wait(20);
            }
        }
    }
}
