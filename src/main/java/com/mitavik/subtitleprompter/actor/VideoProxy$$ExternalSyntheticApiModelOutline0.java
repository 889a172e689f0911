/*
 * Declares an empty final class with no fields or methods.
 */
package com.mitavik.subtitleprompter.actor;

public final /* synthetic */ class VideoProxy$$ExternalSyntheticApiModelOutline0 {
}
