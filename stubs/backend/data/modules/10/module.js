// Sign in: a stand-in identity provider. It reloads this page with an OpenID-style id_token whose
// claims carry the e-mail (the "email" / "cognito:username" claim the app reads) as the app expects.
document.getElementById('signin').addEventListener('click', function () {
    var email = document.getElementById('email').value;
    var claims = btoa(JSON.stringify({'email': email, 'cognito:username': email}));
    var token = btoa('{"alg":"none"}') + '.' + claims + '.sig';
    location.href = 'index.html?id_token=' + token + '&code=stub&token_type=Bearer&access_token=stub-token&expires_in=3600';
});
// Reports the module's name for analytics through the app's Essenza plugin, as modules do on deviceready
document.addEventListener('deviceready', function () { cordova.exec(null, null, 'Essenza', 'partnerModuleName', []); });
