package com.cyretra.essenzaapp.listeners;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

/**
 * Told when a tile on the home grid is tapped.
 */
public interface HomeModuleListener {
    /**
     * position is the tile's index in the grid, alongside its item.
     */
    void onModuleSelected(NavigationItem item, int position);
}
