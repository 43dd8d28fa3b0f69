/* customTabs: a click on the nth ".item.trigger" shows the nth ".section" and hides the others. */
(function ($) {
    $.fn.customTabs = function () {
        return this.each(function () {
            var triggers = $(this).find('.item.trigger');
            var sections = $(this).find('.section');
            function show(index) {
                triggers.removeClass('active').eq(index).addClass('active');
                sections.addClass('hidden').eq(index).removeClass('hidden');
            }
            triggers.each(function (index) {
                $(this).on('click', function () { show(index); });
            });
            show(0);
        });
    };
})(jQuery);
