/*
 * Mutable data holder for one video item's display fields, with package access and no behaviour.
 */
package com.calnotia.videorecorder.demo;

class VideoItemData {
  String label;
  String description;
  String path;
  String name;
  int count;
  boolean enabled;
}
