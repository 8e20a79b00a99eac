// Placeholder client script served by the vendor server's stand-in (stubs/server):
// answers the shell's callbacks and tells it the page is ready.
window.AppShell = {
  _callback: function (id, result) { console.log('callback ' + id + ' ' + JSON.stringify(result)); },
  _onEvent: function (name, data) { console.log('event ' + name + ' ' + JSON.stringify(data)); }
};
if (window.AppShellAndroid) {
  AppShellAndroid.postMessage(JSON.stringify({ module: 'launchScreen', action: 'ready', callbackId: 'ready', params: {} }));
}
