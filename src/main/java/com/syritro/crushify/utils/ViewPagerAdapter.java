/*
 * Supplies the four main tabs to a ViewPager: Find, Chat, Request and Profile.
 */
package com.syritro.crushify.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syritro.crushify.fragments.ChatFragment;
import com.syritro.crushify.fragments.FindFragment;
import com.syritro.crushify.fragments.FriendFragment;
import com.syritro.crushify.fragments.ProfileFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] childFragments;

    public ViewPagerAdapter(FragmentManager fragmentManager){
        super(fragmentManager);
        // The fragments are built once, in the constructor, and getItem returns these same
        // instances; valid positions are 0 to 3.
        childFragments=new Fragment[] {
                new FindFragment(),
                new ChatFragment(),
                new FriendFragment(),
                new ProfileFragment()
        };
    }

    @Override
    public Fragment getItem(int i) {
        return childFragments[i];
    }

    @Override
    public int getCount() {
        return childFragments.length;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles line up with childFragments by index, so position 2, FriendFragment, is labelled
        // "Request"; a position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        String[] titles = new String[]  {
                "Find",
                "Chat",
                "Request",
                "Profile"
        };

        return titles[position];
    }
}
