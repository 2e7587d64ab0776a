/*
 * Hook whose pre-key and post-key callbacks both do nothing.
 */
package com.telvofen.time.db

internal object EmptyHook : PreKeyDatabaseHook, PostKeyDatabaseHook
