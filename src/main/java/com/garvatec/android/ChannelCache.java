/*
 * Supplies one lazily created ownership cache for the whole process. Its item lists are exactly
 * the ones the base class builds.
 */
package com.garvatec.android;

import android.content.Context;

import java.util.List;

import name.raltelio.common.BaseChannel;

/**
 * Singleton ownership cache.
 */
public class ChannelCache extends CachedOwnership {

    ChannelCache(Context ctx) {
        super(ctx);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context is used
     * only on that first call and is ignored afterwards.
     */
    public static synchronized ChannelCache getInstance(Context ctx){
        if (instance ==null)
            instance =new ChannelCache(ctx);

        return instance;
    }

    @Override
    protected List<BaseChannel.ItemList> buildItemLists(){
        List<BaseChannel.ItemList> channelList=super.buildItemLists();

        return channelList;
    }

}
