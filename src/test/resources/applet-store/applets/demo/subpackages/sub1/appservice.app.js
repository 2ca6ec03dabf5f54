Page({data:{text:"sub"}});
