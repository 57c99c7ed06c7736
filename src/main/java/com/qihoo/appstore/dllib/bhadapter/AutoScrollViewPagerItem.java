package com.qihoo.appstore.dllib.bhadapter;

/**
 * 自动轮播 ViewPager 条目接口
 */
public interface AutoScrollViewPagerItem {
     /**
      * Image address shown for this item in the scrolling banner.
      */
     String getBannerImageUrl();
}
