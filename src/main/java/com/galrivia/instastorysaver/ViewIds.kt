package com.galrivia.instastorysaver

/**
 * The view ids the screens look up, by the names they have in the layouts; each is the R.id value
 * of the same name.
 */
object ViewIds {
    val adView = R.id.adView
    val btn_delete = R.id.btn_delete
    val btn_download = R.id.btn_download
    val btn_open_insta = R.id.btn_open_insta
    val btn_repost = R.id.btn_repost
    val btn_share = R.id.btn_share
    val checkbox = R.id.checkbox
    val expand_collapse = R.id.expand_collapse
    val expandable_text = R.id.expandable_text
    val img_download = R.id.img_download
    val img_item_feed_head = R.id.img_item_feed_head
    val img_item_feed_media = R.id.img_item_feed_media
    val img_post = R.id.img_post
    val img_share = R.id.img_share
    val img_tool_download = R.id.img_tool_download
    val img_type_indicator = R.id.img_type_indicator
    val img_zf = R.id.img_zf
    val imgview = R.id.imgview
    val loadmore_progress = R.id.loadmore_progress
    val lyt_empty = R.id.lyt_empty
    val lyt_user_name = R.id.lyt_user_name
    val nav_downloads = R.id.nav_downloads
    val nav_file_download = R.id.nav_file_download
    val nav_menu = R.id.nav_menu
    val nav_repost = R.id.nav_repost
    val nav_share = R.id.nav_share
    val playerView = R.id.playerView
    val profile_photo = R.id.profile_photo
    val searchListRecyclerView = R.id.searchListRecyclerView
    val searchView = R.id.searchView
    val stories = R.id.stories
    val swiperefresh = R.id.swiperefresh
    val tablayout = R.id.tablayout
    val tv_highlight_reel_title = R.id.tv_highlight_reel_title
    val tv_item_feed_index = R.id.tv_item_feed_index
    val tv_item_feed_like = R.id.tv_item_feed_like
    val tv_item_feed_time = R.id.tv_item_feed_time
    val tv_item_feed_username = R.id.tv_item_feed_username
    val tv_main_tool_fullname = R.id.tv_main_tool_fullname
    val tv_main_tool_username = R.id.tv_main_tool_username
    val txt_pager_count = R.id.txt_pager_count
    val userHighlightItemsRecyclerView = R.id.userHighlightItemsRecyclerView
    val userListRecyclerView = R.id.userListRecyclerView
    val userStoryItemsRecyclerView = R.id.userStoryItemsRecyclerView
    val viewpager = R.id.viewpager
    val vp_item_feed_media = R.id.vp_item_feed_media
}
