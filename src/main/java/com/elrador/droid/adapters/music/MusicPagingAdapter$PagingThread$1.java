package com.elrador.droid.adapters.music;

/**
 * When run, this calls notifyDataSetChanged on the adapter that owns the paging thread.
 */
class NotifyDataSetChangedRunnable implements Runnable
{
    final MusicPagingAdapter.PagingThread thread;

    NotifyDataSetChangedRunnable(MusicPagingAdapter.PagingThread thread)
    {
        this.thread = thread;
    }
    @Override
    public void run()
    {
        thread.this$0.notifyDataSetChanged();
    }
}
