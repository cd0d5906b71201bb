/*
 * An empty class with no state and no members.
 */
package com.brentvatne.offline_module.download.util

class TimeCounter
