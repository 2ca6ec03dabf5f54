App({});
Page({data:{text:"hello"}});
