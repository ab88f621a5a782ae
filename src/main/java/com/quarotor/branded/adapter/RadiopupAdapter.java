/*
 * Backs the station list with one of three lists chosen in setData: market names, genre names, or
 * Station objects. getView decides the row layout by the type of each item, not by the mode. A
 * Station shows its name and tagline; a string shows alone with the subtitle hidden. setData only
 * swaps the list, so the view redraws only when the caller notifies it.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.helper.StationManager.DisplayMode;
import com.quarotor.branded.model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The station browser's rows: markets or genres in those modes unless searching, else stations (name and
 * tagline).
 */
public class RadiopupAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Holds whichever list setData picked, not a copy. It starts empty, so getCount is 0 before
     * the first setData.
     */
    private List<?> items = new ArrayList<>();

    public RadiopupAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<String> markets, List<String> genres, List<Station> stations,
                        DisplayMode displayMode, boolean searching) {
        // Searching always shows stations. Detail, favorite and near modes also fall through to
        // the station list.
        if (!searching && displayMode == DisplayMode.market) {
            items = markets;
        } else if (!searching && displayMode == DisplayMode.genre) {
            items = genres;
        } else {
            items = stations;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Both texts and the subtitle's visibility are set both ways on every
        // call, because a reused row may have shown the other kind of item.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = view.findViewById(android.R.id.text1);
        TextView subtitle = view.findViewById(android.R.id.text2);
        Object item = getItem(position);
        if (item instanceof Station) {
            title.setText(((Station) item).getStationName());
            subtitle.setText(((Station) item).getStationTagline());
            subtitle.setVisibility(View.VISIBLE);
        } else {
            // The cast holds because the market and genre lists are List<String>.
            title.setText((String) item);
            subtitle.setVisibility(View.GONE);
        }
        return view;
    }
}
