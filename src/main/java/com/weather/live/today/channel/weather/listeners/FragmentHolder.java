/*
 * Keeps one BaseFragment reference, set once in the constructor and stored privately.
 */
package com.weather.live.today.channel.weather.listeners;

import com.weather.live.today.channel.fragments.BaseFragment;

/**
 * Holds a fragment reference
 */


public class FragmentHolder {
    private BaseFragment fragment;

    public FragmentHolder(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
