// Run after every page of the web tab: links that open a new window stay in the tab.
(function () {
    var links = document.querySelectorAll('a[target="_blank"]');
    for (var i = 0; i < links.length; i++) links[i].removeAttribute('target');
})();
