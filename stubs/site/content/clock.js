// Stand-in page script (revision %REVISION%): tells the TV app that the page is ready.
window.prompt('__POKER_CLOCK_WEB_CONTENT__',
  JSON.stringify({action: 'ready', token: window.__POKER_CLOCK_NATIVE_BRIDGE_TOKEN__}));
