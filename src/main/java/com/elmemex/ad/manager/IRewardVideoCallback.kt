package com.elmemex.ad.manager

/**
 * The course of a rewarded video.
 */
interface IRewardVideoCallback {
    /**
     * Carries the network's reward verdict, with the reward's count and name.
     */
    fun onRewardVerify(isValid: Boolean, rewardCount: Int, rewardName: String?)
    fun onVideoComplete()
    fun onVideoError()
    fun onLoadVideoCached()
}
