/*
 * Values of the offlinePolygons setting. Unknown text maps to OFF, and an absent setting maps to
 * V1.
 */
package com.ibm.vida.atlas.api.config;

public enum OfflinePolygonSwitchState {
	OFF, 
	V1,
	V2,
	REQUEST
}
