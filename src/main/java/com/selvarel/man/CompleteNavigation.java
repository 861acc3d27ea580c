package com.selvarel.man;

import java.util.List;

/**
 * Gson model of the complete guide: sections, floors with their rooms, and thematic routes.
 */
public class CompleteNavigation {
    List<Navigation> navigation_items;
    List<Floor> floors;
    List<Thematic> thematic_routes;
}
