/*
 * Passes each message to handleTarget together with a target read from a weak reference, so a
 * queued message never keeps the target alive. handleMessage is final, and subclasses implement
 * handleTarget.
 */
package com.lanrilin.ebook.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 只持有目标的弱引用，目标被回收后不再分发消息
 */
    public abstract class WeakHandler<T> extends Handler{
    private WeakReference<T> targetRef;
    public WeakHandler(T target){
        this.targetRef = new WeakReference<T>(target);
    }

    @Override
    public final void handleMessage(Message message){
        if(targetRef != null){
            T target = targetRef.get();

            if(target !=null){
                handleTarget(message, target);
            }
        }
    }

    public abstract void handleTarget(Message message,T target);
}
