/*
 * Actions that can be taken at launch, from showing the policy to checking game time.
 */
package com.ixtafen.sdkx

enum class LaunchAction {
    SHOW_POLICY, CHECK_PERMISSIONS, LOGIN, CHECK_REAL_NAME, CHECK_GAME_TIME
}
