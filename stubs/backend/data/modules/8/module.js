// Notification history: lists a few sample notifications
['Welcome to the app', 'Your profile was updated'].forEach(function (text) {
    var li = document.createElement('li');
    li.textContent = text;
    document.getElementById('list').appendChild(li);
});
