Page({data:{text:"hello"}});
