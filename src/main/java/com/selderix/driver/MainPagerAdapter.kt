/*
 * Supplies the five tabs of the main ViewPager2 and creates each fragment when the pager asks for
 * it. It remembers the instance it last created for each tab, so the activity can push data into
 * the profile tab and the order hall tab.
 */
package com.selderix.driver

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * 主页面 ViewPager 适配器
 */
class MainPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * Each reference stays null until createFragment builds that tab, and afterwards holds the
     * most recent instance returned.
     */
    private var profileFragment: ProfileFragment? = null
    private var homeFragment: HomeFragment? = null
    private var orderHallFragment: OrderHallFragment? = null
    private var vehicleFragment: VehicleFragment? = null
    private var historyFragment: HistoryFragment? = null

    override fun getItemCount(): Int = 5

    /**
     * Positions map to tabs as 0 home, 1 order hall, 2 profile, 3 vehicle and 4 history. Any other
     * position gets a home fragment that is not stored.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> HomeFragment.newInstance().also { homeFragment = it }
            1 -> OrderHallFragment.newInstance().also { orderHallFragment = it }
            2 -> ProfileFragment.newInstance().also { profileFragment = it }
            3 -> VehicleFragment.newInstance().also { vehicleFragment = it }
            4 -> HistoryFragment.newInstance().also { historyFragment = it }
            else -> HomeFragment.newInstance()
        }
    }

    /**
     * If the profile tab has not been created yet, this does nothing.
     */
    fun updateProfileData(data: Bundle) {
        profileFragment?.updateDriverData(data)
    }

    fun setOrderHallServiceStatus(isStarted: Boolean) {
        orderHallFragment?.setServiceStatus(isStarted)
    }
}
