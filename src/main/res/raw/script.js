$(function () {
    $('.tabs').customTabs();
});
