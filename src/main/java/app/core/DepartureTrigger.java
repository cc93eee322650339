package app.core;

import app.location.api.Coordinates;
import app.location.api.RuleFilter;

/**
 * Trigger type 5: fires on leaving the surroundings of a centre; its rule names the provider
 * ("id": platform_departure) and may set "departure_radius".
 */
public interface DepartureTrigger extends Trigger
{
    Coordinates getCenter();

    RuleFilter getRule();
}
