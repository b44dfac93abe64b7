/*
 * Records a user ID on an EventQueue. When the queue's config is enabled, it flushes pending
 * values and stores the ID right away; otherwise it keeps the ID in pendingValues under a fixed
 * key.
 */
package com.apptimize;

class SetUserIdTask extends Completion {
  
  final EventQueue queue;
  
  final String userId;
  
  /**
   * Key under which the user ID is kept in pendingValues, built once at class load.
   */
  private static final String eventName;
  
  // Decodes the obfuscated key text.
  static {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 123; break;
        case 1: mask = 84; break;
        case 2: mask = 104; break;
        case 3: mask = 118; break;
        default: mask = 119; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    eventName = new String(chars).intern();
  }
  
  SetUserIdTask(final EventQueue queue, final String userId) {
    this.queue = queue;
    this.userId = userId;
  }
  
  @Override
  public void run() {
    if (queue.config.getState().isEnabled()){
      // Pending values are flushed before the new ID is stored, so the new ID lands after them.
      EventQueue.flushPending(queue);
      EventQueue.storeUserId(queue, userId);
      if (!BaseEvent.strictMode){
        return;
      }
    }
    queue.pendingValues.put(eventName, userId);
  }
}
