/*
 * Turns a horizontal drag over a waveform into a seek time. begin records the start, move maps the
 * pointer offset to a target time, end or cancel finishes the drag, and preview supplies the time
 * to show until playback catches up.
 */
package com.mitavik.subtitleprompter.actor;

final class WaveformDrag {
  boolean active, moved;
  private double origin, originX, scale;
  private long released;
  double target = Double.NaN;
  private String context = "";
  void begin(double time, double x, double width, double duration, String revision) { active = true; moved = false; origin = time; originX = x; scale = duration / Math.max(1, width); target = time; context = revision; }
  /**
   * Offsets below the threshold are ignored until the first one passes it. Dragging right moves
   * time back: origin 10 s, scale 0.05 and 40 px right give 8 s, clamped at 0.
   */
  boolean move(double x, double threshold) { if (!active || !moved && Math.abs(x - originX) < threshold) return false; moved = true; target = Math.max(0, origin - (x - originX) * scale); return true; }
  void end(long now) { active = false; released = now; if (!moved) target = Double.NaN; }
  void cancel() { active = false; target = Double.NaN; }
  /**
   * A new revision, or 1.8 s after release, clears the target. While playing, a released target
   * advances with elapsed time, and once current comes within 0.12 s after a later send, current
   * is returned.
   */
  double preview(double current, long sentAt, long now, boolean playing, String revision) { if (!context.equals(revision) || !active && now - released > 1800) cancel(); if (Double.isNaN(target)) return Double.NaN; double drift = active ? 0 : playing ? (now - released) / 1000.0 : 0; double value = target + drift; if (!active && sentAt > released && Math.abs(current - value) <= .12) { cancel(); return current; } return Math.max(0, value); }
}
