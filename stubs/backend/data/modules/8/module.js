// Notification history: lists a few sample notifications
['Welcome to the app', 'Your profile was updated'].forEach(function (text) {
    var li = document.createElement('li');
    li.textContent = text;
    document.getElementById('list').appendChild(li);
});
// Reports the module's name for analytics through the app's Essenza plugin, as modules do on deviceready
document.addEventListener('deviceready', function () { cordova.exec(null, null, 'Essenza', 'partnerModuleName', []); });
