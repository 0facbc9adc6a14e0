/*
 * Declares an empty abstract class with no members in this package.
 */
package com.allania.host.bgtasks;

public abstract class RNBGTasksHeadlessJsService$$ExternalSyntheticApiModelOutline1 {
}
