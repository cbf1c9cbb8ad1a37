/*
 * Shared base for the list adapters here. It declares the callback that subclasses invoke with a
 * view, an operation id and a result map, and holds the context and callback fields that
 * subclasses fill in. Its own overrides create no holders, bind nothing and report zero items.
 */
package com.zallaria.mitan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public class BaseRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface MTanBaseRecycleViewAdapterCB
    {
        public abstract void onItemOPeration(View view, int opid, Map<String,Object> resultInfoMap);
    }

    protected Context mCtx = null;
    protected MTanBaseRecycleViewAdapterCB adpterCallback = null;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }


}
