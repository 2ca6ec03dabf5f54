App({});
Page({data:{text:"one package"}});
