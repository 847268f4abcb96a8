// News: a placeholder module page
document.getElementById('status').textContent = 'No news today. Updated ' + new Date().toLocaleString();
