[playlist]
NumberOfEntries=1
File1=http://localhost:8089/stream
Title1=Stand-in station
Length1=-1
Version=2
