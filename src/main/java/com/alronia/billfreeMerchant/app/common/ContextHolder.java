/*
 * Holds an Android Context given at construction; the no-argument constructor leaves it null.
 */
package com.alronia.billfreeMerchant.app.common;

import android.content.Context;

public class ContextHolder {
    Context context;
    public ContextHolder(){

    }
    public ContextHolder(Context context){

        this.context=context;

    }
}
