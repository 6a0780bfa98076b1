[playlist]
File1=http://127.0.0.1:8089/radio/jazz/stream
Title1=Mivorio Jazz
File2=http://127.0.0.1:8089/radio/news/stream
Title2=Mivorio News
NumberOfEntries=2
Version=2
