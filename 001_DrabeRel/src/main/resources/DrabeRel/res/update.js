// Reloads the page when the server reports that the playlist or rotation changed.
(function () {
  var seen = null;
  function poll() {
    fetch('/update' + (seen === null ? '' : '?since=' + seen), { cache: 'no-store' })
      .then(function (r) { return r.text(); })
      .then(function (t) {
        if (seen !== null && t !== seen) { location.reload(); return; }
        seen = t;
        poll();
      })
      .catch(function () { setTimeout(poll, 5000); });
  }
  poll();
})();
